/* Stand-in for the form platform: a big integer field. */
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
    public BigIntProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }
}
