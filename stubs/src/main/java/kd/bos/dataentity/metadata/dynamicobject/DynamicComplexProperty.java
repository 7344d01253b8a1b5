/* Stand-in for the form platform: a property whose value is another DynamicObject (a reference). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    private DynamicProperty refIdProp;

    public DynamicComplexProperty() {
        setPropertyType(DynamicObject.class);
    }

    /** The type of the referenced row (a basedata field answers its target entity's). */
    public DynamicObjectType getDynamicComplexPropertyType() {
        return null;
    }

    /** The property "<key>_id" that holds the referenced row's id, or null. */
    public DynamicProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(DynamicProperty refIdProp) {
        this.refIdProp = refIdProp;
    }
}
