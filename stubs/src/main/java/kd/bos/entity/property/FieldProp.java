/* Stand-in for the form platform: a field of an entity (plain value, may be required). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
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
}
