/* Stand-in for the form platform: a field referring to a bill (the forms file declares none). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class RefBillProp extends DynamicComplexProperty {
    public String getBillEntityId() {
        return null;
    }

    public boolean isMustInput() {
        return false;
    }

    public String getMustInputCondition() {
        return null;
    }
}
