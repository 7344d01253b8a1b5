/* Stand-in for the form platform: the metadata of a group field (its group table). */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class GroupField extends Field<Object> {
    private final String groupTableName;

    public GroupField(String key, String fieldName, String groupTableName) {
        super(key, fieldName);
        this.groupTableName = groupTableName;
    }

    public String getGroupTableName() {
        return groupTableName;
    }
}
