/* Stand-in for the form platform: the metadata of an entry. */
package kd.bos.metadata.entity;

import kd.bos.entity.EntryType;

public class EntryEntity extends Entity<EntryType, Object> {
    public EntryEntity(EntryType type) {
        super(type);
    }

    public String getEntryPkFieldName() {
        return buildDataEntityType().getPrimaryKey().getAlias();
    }
}
