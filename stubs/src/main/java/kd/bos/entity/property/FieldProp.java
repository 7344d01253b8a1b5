/* Stand-in for the form platform: a field of an entity (plain value, may be required). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    private boolean mustInput;
    private String mustInputCondition;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getMustInputCondition() {
        return mustInputCondition;
    }

    public void setMustInputCondition(String mustInputCondition) {
        this.mustInputCondition = mustInputCondition;
    }
}
