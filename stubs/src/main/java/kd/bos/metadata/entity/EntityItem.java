/* Stand-in for the form platform: an item (field or entity) of an entity's metadata. */
package kd.bos.metadata.entity;

public class EntityItem<T> {
    private final String key;
    private String isv;

    public EntityItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The developer (ISV) that owns the item: the forms file's "isv" of the field or entry, else none. */
    public String getIsv() {
        return isv;
    }

    void setIsv(String isv) {
        this.isv = isv;
    }
}
