/* Stand-in for the form platform: the type field of an item-class field. */
package kd.bos.entity.property;

public class ItemClassTypeProp extends FieldProp {
    public ItemClassTypeProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
