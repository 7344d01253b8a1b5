/*
 * The design metadata of one entity, indexed for the field pickers: every entity node and field by
 * key, the fields of each entry by entry key, and the link sets by the key of their link entry.
 * Their developer mark (isv) tells standard elements from ones an extension added.
 */
package kd.bos.openapi.base.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.LinkSetItem;
import kd.bos.metadata.entity.MainEntity;

public class EntityMetadataBean {
    private final Map<String, EntityItem<?>> keyItemMap = new HashMap<>();
    private final Map<String, Map<String, EntityItem<?>>> entryKeyItemMap = new HashMap<>();
    private final Map<String, LinkSetItem> keyLinkItemMap = new HashMap<>();

    /** entityId: the entity's number. */
    public EntityMetadataBean(String entityId) {
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(entityId, MetaCategory.Entity), MetaCategory.Entity);
        if (metadata == null) {
            return;
        }
        for (Entity<?, ?> entity : metadata.getEntitys()) {
            Object node = entity;
            // an entity node found by its key like a field, where the metadata makes it an item
            if (node instanceof EntityItem) {
                keyItemMap.put(entity.getKey(), (EntityItem<?>) node);
            }
            Map<String, EntityItem<?>> items = new HashMap<>();
            for (EntityItem<?> item : entity.getItems()) {
                items.put(item.getKey(), item);
                keyItemMap.putIfAbsent(item.getKey(), item);
            }
            if (!(entity instanceof MainEntity)) {
                entryKeyItemMap.put(entity.getKey(), items);
            }
        }
        for (LinkSetItem item : metadata.getLinkSetItems()) {
            keyLinkItemMap.put(item.getLinkEntryKey(), item);
        }
    }

    public Map<String, EntityItem<?>> getKeyItemMap() {
        return keyItemMap;
    }

    public Map<String, Map<String, EntityItem<?>>> getEntryKeyItemMap() {
        return entryKeyItemMap;
    }

    public Map<String, LinkSetItem> getKeyLinkItemMap() {
        return keyLinkItemMap;
    }

    /** Whether the link set is a standard one (not an extension's); remembered in the page cache. */
    public boolean isOriLink(IPageCache pageCache, LinkSetItem item) {
        String key = "openapi_orilink_" + item.getLinkEntryKey();
        String cached = pageCache.get(key);
        if (cached == null) {
            cached = String.valueOf(IsvExtUtil.isMetaStandardISV(item.getIsv()));
            pageCache.put(key, cached);
        }
        return Boolean.parseBoolean(cached);
    }
}
