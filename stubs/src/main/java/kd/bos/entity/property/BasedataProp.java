/* Stand-in for the form platform: a basedata field: holds the referenced DynamicObject, its id also under "<key>_id". */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {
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

    /** The number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getDynamicComplexPropertyType() {
        return baseEntityId == null ? null : EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
