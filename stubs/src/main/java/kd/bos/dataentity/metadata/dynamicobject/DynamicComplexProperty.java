/* Stand-in for the form platform: a property whose value is another DynamicObject (a reference). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;
    private DynamicProperty refIdProp;

    public DynamicComplexProperty() {
        setPropertyType(DynamicObject.class);
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return complexType;
    }

    public void setDynamicComplexPropertyType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** The property "<key>_id" that holds the referenced row's id, or null. */
    public DynamicProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(DynamicProperty refIdProp) {
        this.refIdProp = refIdProp;
    }
}
