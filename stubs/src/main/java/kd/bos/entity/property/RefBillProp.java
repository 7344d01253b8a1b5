/* Stand-in for the form platform: a field referring to a bill. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class RefBillProp extends DynamicComplexProperty {
    private String billEntityId;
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

    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }
}
