/* Stand-in for the form platform: an entry (rows of an EntryType, stored in the item type's table). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
    private boolean entryMustInput;
    private String mustInputCondition;

    public IDataEntityType getItemType() {
        return getDynamicCollectionItemPropertyType();
    }

    public boolean isEntryMustInput() {
        return entryMustInput;
    }

    public void setEntryMustInput(boolean entryMustInput) {
        this.entryMustInput = entryMustInput;
    }

    public String getMustInputCondition() {
        return mustInputCondition;
    }

    public void setMustInputCondition(String mustInputCondition) {
        this.mustInputCondition = mustInputCondition;
    }
}
