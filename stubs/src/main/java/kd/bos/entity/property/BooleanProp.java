/* Stand-in for the form platform: a check box field. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        setPropertyType(Boolean.class);
        setDefaultValue(Boolean.FALSE);
    }

    public Object getDefValue() {
        return getDefaultValue();
    }
}
