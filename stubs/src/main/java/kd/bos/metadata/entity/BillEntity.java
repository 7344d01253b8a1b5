/* Stand-in for the form platform: the metadata of a bill's main entity. */
package kd.bos.metadata.entity;

import kd.bos.entity.MainEntityType;

public class BillEntity extends MainEntity {
    public BillEntity(MainEntityType type) {
        super(type);
    }

    public String getPkFieldName() {
        return buildDataEntityType().getPrimaryKey().getAlias();
    }
}
