/* Stand-in for the form platform: an entry (rows of an EntryType, stored in the item type's table). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
    private boolean entryMustInput;

    public IDataEntityType getItemType() {
        return getDynamicCollectionItemPropertyType();
    }

    /** True when the entry needs at least one row. */
    public boolean isEntryMustInput() {
        return entryMustInput;
    }

    public void setEntryMustInput(boolean entryMustInput) {
        this.entryMustInput = entryMustInput;
    }

    /** The condition under which the entry is required; the forms file gives none. */
    public String getMustInputCondition() {
        return null;
    }
}
