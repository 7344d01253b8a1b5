/*
 * The fields of an entity by full number (field, or entry.field), read from its metadata; a field
 * owned by a developer other than the built-in one is an extension.
 */
package kd.bos.open.v3.core.model.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.openapi.base.util.IsvExtUtil;

public class FieldTree {
    private final Map<String, Field> fields = new HashMap<>();

    public FieldTree(String entityNumber) {
        String id = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
        Object meta = id == null ? null : MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
        if (!(meta instanceof EntityMetadata)) {
            return;
        }
        EntityMetadata em = (EntityMetadata) meta;
        Entity<?, ?> root = em.getRootEntity();
        for (Entity<?, ?> entity : em.getEntitys()) {
            boolean isRoot = entity == root || entity.getKey().equals(root.getKey());
            Field entry = isRoot ? null : fields.get(entity.getKey());
            if (!isRoot && entry == null) {
                entry = new Field(false);
                fields.put(entity.getKey(), entry);
            }
            for (EntityItem<?> item : entity.getItems()) {
                Field f = new Field(!IsvExtUtil.isMetaStandardISV(item.getIsv()));
                fields.put(isRoot ? item.getKey() : entity.getKey() + "." + item.getKey(), f);
                if (entry != null) {
                    entry.addSubField(f);
                }
            }
        }
    }

    /** The field of a full number, or null. */
    public Field getFieldByFullNumber(String fullNumber) {
        return fields.get(fullNumber);
    }
}
