/* Stand-in for the form platform: the metadata of a multi-select basedata field (own table). */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field<Object> {
    private final String tableName;

    public MulBasedataField(String key, String fieldName, String tableName) {
        super(key, fieldName);
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
