/* Stand-in for the form platform: an item-class field (basedata whose entity its type field names). */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    /** The field of the same row that names the referenced entity. */
    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
