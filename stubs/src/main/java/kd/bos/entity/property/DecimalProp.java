/* Stand-in for the form platform: a decimal field. */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        setPropertyType(BigDecimal.class);
        setDefaultValue(BigDecimal.ZERO);
    }
}
