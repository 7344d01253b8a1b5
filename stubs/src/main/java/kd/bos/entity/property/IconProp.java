/* Stand-in for the form platform: an icon field. */
package kd.bos.entity.property;

public class IconProp extends FieldProp {
    public IconProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
