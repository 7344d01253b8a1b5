/* Stand-in for the form platform: a property whose value is a collection of rows (entry, multi-select). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** A new, empty value for a row of the owning type. */
    public DynamicObjectCollection createCollection(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }
}
