/* Stand-in for the form platform: an administrative division field. */
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {
    public AdminDivisionProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
