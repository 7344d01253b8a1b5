/* Stand-in for the form platform: the metadata of a sub-entry (an entry of an entry). */
package kd.bos.metadata.entity;

import kd.bos.entity.EntryType;

public class SubEntryEntity extends EntryEntity {
    public SubEntryEntity(EntryType type) {
        super(type);
    }

    /** The key of the entry that holds this one. */
    public String getParentId() {
        return buildDataEntityType().getParent().getName();
    }
}
