/* Stand-in for the form platform: a multi-select basedata field; rows hold "fbasedataid" (and "fbasedataid_id"). */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;
    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The condition under which the field is required; the forms file gives none. */
    public String getMustInputCondition() {
        return null;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectCollection createCollection(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getDynamicCollectionItemPropertyType(), owner);
    }
}
