/* Stand-in for the form platform: the metadata of a field (its column and table). */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    private final String fieldName;

    public Field(String key, String fieldName) {
        super(key);
        this.fieldName = fieldName;
    }

    /** The column. */
    public String getFieldName() {
        return fieldName;
    }

    /** The table holding the column: the owning entity's. */
    public String getTableName(Entity<?, ?> owner) {
        return owner.getTableName();
    }
}
