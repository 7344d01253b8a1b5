/*
 * Stand-in for the form platform: an entity's metadata, built from its entity type and its forms-file
 * definition (an optional "isv" on a field or entry names the developer that owns it).
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;

public class EntityMetadata {
    private final List<Entity<?, ?>> entitys = new ArrayList<>();
    private final List<LinkSetItem> linkSetItems = new ArrayList<>();

    /** def: the entity's forms-file definition; a bill's root is a BillEntity, else a MainEntity. */
    public EntityMetadata(MainEntityType type, JSONObject def) {
        add("bill".equals(def.getString("kind")) ? new BillEntity(type) : new MainEntity(type), def);
    }

    private void add(Entity<?, ?> entity, JSONObject def) {
        entitys.add(entity);
        EntityType type = entity.buildDataEntityType();
        JSONObject fields = def.getJSONObject("fields");
        JSONObject entries = def.getJSONObject("entries");
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            EntityItem<?> item = null;
            if (p instanceof EntryProp) {
                JSONObject ed = entries.getJSONObject(name);
                EntryType it = (EntryType) ((EntryProp) p).getItemType();
                Entity<?, ?> entry = entity instanceof MainEntity ? new EntryEntity(it) : new SubEntryEntity(it);
                entry.setIsv(ed.getString("isv"));
                add(entry, ed);
                if (p instanceof LinkEntryProp) {
                    linkSetItems.add(new LinkSetItem(name, ed.getString("isv")));
                }
            } else if (p instanceof MulBasedataProp) {
                String table = ((MulBasedataProp) p).getDynamicCollectionItemPropertyType().getAlias();
                item = new MulBasedataField(name, p.getAlias(), table);
            } else if (p instanceof MuliLangTextProp) {
                item = new MuliLangTextField(name, p.getAlias());
            } else if (!p.isDbIgnore() && p.getAlias() != null && p != type.getPrimaryKey()
                    && !(entity instanceof EntryEntity && ("seq".equals(name) || "pid".equals(name)))) {
                item = new Field<Object>(name, p.getAlias());
            }
            if (item != null) {
                JSONObject fd = fields == null ? null : fields.getJSONObject(name);
                item.setIsv(fd == null ? null : fd.getString("isv"));
                entity.getItems().add(item);
            }
        }
    }

    public Entity<?, ?> getRootEntity() {
        return entitys.get(0);
    }

    /** The main entity, its entries and sub-entries. */
    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }

    public EntryEntity getEntryById(String id) {
        for (Entity<?, ?> e : entitys) {
            // An entry is matched here by its key, so the id asked for must be the entry's key;
            // the platform's metadata gives each entity item an id of its own, apart from its key.
            if (e instanceof EntryEntity && e.getKey().equals(id)) {
                return (EntryEntity) e;
            }
        }
        return null;
    }

    /** The bill's link settings: one per link entry (an entry the forms file marks "link"). */
    public List<LinkSetItem> getLinkSetItems() {
        return linkSetItems;
    }
}
