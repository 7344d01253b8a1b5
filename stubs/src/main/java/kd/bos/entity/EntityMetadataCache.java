/*
 * Stand-in for the form platform: entity types and operations, built from the forms file. An entity's
 * table is the type's alias and a field's column the property's alias; entries are EntryProp properties
 * whose item type (EntryType) has its own table, "id" (fentryid, or fdetailid in a sub-entry) and "seq"
 * (a "tree" entry also "pid"; a "link" entry is a bill's link entry). Optional keys: "name" (caption) of
 * an entity, entry or field, and "mustInput" of a field or entry.
 */
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.UserProp;
import kd.bos.host.FormsFile;

public final class EntityMetadataCache {
    private static final Map<String, Object[]> CACHE = new HashMap<>();

    private EntityMetadataCache() {
    }

    /** The entity type of a form or entity number (a form showing another entity gives that one), or null. */
    public static synchronized MainEntityType getDataEntityType(String number) {
        JSONObject def = FormsFile.get(number);
        if (def == null) {
            return null;
        }
        String entity = def.getString("entity");
        if (entity != null && !entity.equals(number)) {
            return getDataEntityType(entity);
        }
        Object[] hit = CACHE.get(number);
        if (hit != null && hit[0] == def) {
            return (MainEntityType) hit[1];
        }
        MainEntityType type = "basedata".equals(def.getString("kind")) ? new BasedataEntityType(number) : new MainEntityType(number);
        CACHE.put(number, new Object[] {def, type});
        fill(type, def, "fid");
        return type;
    }

    /** The operations of a form: maps of key, type and name (language -> text). */
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        JSONObject def = FormsFile.get(number);
        List<Map<String, Object>> ops = new ArrayList<>();
        if (def == null) {
            return ops;
        }
        JSONObject all = def.getJSONObject("operations");
        if (all == null && def.getString("entity") != null && !def.getString("entity").equals(number)) {
            return getDataEntityOperate(def.getString("entity"));
        }
        if (all != null) {
            for (Map.Entry<String, Object> e : all.entrySet()) {
                Map<String, Object> op = new LinkedHashMap<>();
                op.put("key", e.getKey());
                Object v = e.getValue();
                JSONObject o = v instanceof JSONObject ? (JSONObject) v : null;
                op.put("type", o == null ? String.valueOf(v) : o.getString("type"));
                Map<String, Object> name = new HashMap<>();
                name.put(LocaleString.LANG, o != null && o.getString("name") != null ? o.getString("name") : e.getKey());
                op.put("name", name);
                ops.add(op);
            }
        }
        return ops;
    }

    /** One operation of a form, or null. */
    public static Map<String, Object> getDataEntityOperate(String number, String opKey) {
        for (Map<String, Object> op : getDataEntityOperate(number)) {
            if (op.get("key").equals(opKey)) {
                return op;
            }
        }
        return null;
    }

    private static void fill(DynamicObjectType type, JSONObject def, String pkColumn) {
        type.setAlias(def.getString("table"));
        type.setDisplayName(new LocaleString(def.getString("name") == null ? type.getName() : def.getString("name")));
        PKFieldProp pk = new PKFieldProp();
        pk.setName("id");
        pk.setAlias(pkColumn);
        JSONObject idDef = fields(def).getJSONObject("id");
        if (idDef != null && "text".equals(idDef.getString("type"))) {
            pk.setPropertyType(String.class); // a text id (an entity's number-like id) keys the type
            pk.setDefaultValue(null);
        }
        type.addProperty(pk);
        if (!"fid".equals(pkColumn)) {
            add(type, "seq", "fseq", new IntegerProp(), null);
            if (def.getBooleanValue("tree") && !fields(def).containsKey("pid")) {
                add(type, "pid", "fpid", new LongProp(), null);
            }
        }
        for (Map.Entry<String, Object> e : fields(def).entrySet()) {
            addField(type, e.getKey(), (JSONObject) e.getValue());
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject ed = entries.getJSONObject(key);
                EntryProp prop = ed.getBooleanValue("tree") ? new TreeEntryProp() : ed.getBooleanValue("link") ? new LinkEntryProp() : new EntryProp();
                EntryType item = new EntryType(key);
                item.setParent(type);
                fill(item, ed, "fid".equals(pkColumn) ? "fentryid" : "fdetailid");
                prop.setItemType(item);
                add(type, key, null, prop, ed).setDbIgnore(true);
            }
        }
    }

    private static JSONObject fields(JSONObject def) {
        JSONObject f = def.getJSONObject("fields");
        return f == null ? new JSONObject() : f;
    }

    private static DynamicProperty add(DynamicObjectType type, String name, String alias, DynamicProperty p, JSONObject fd) {
        p.setName(name);
        p.setAlias(alias);
        if (fd != null && fd.getString("name") != null) {
            p.setDisplayName(new LocaleString(fd.getString("name")));
        }
        boolean must = fd != null && fd.getBooleanValue("mustInput");
        if (p instanceof FieldProp) {
            ((FieldProp) p).setMustInput(must);
        } else if (p instanceof BasedataProp) {
            ((BasedataProp) p).setMustInput(must);
        } else if (p instanceof MulBasedataProp) {
            ((MulBasedataProp) p).setMustInput(must);
        } else if (p instanceof EntryProp) {
            ((EntryProp) p).setEntryMustInput(must);
        }
        type.addProperty(p);
        return p;
    }

    private static void addField(DynamicObjectType type, String key, JSONObject fd) {
        String t = fd.getString("type");
        String column = fd.getString("column") == null ? "f" + key : fd.getString("column");
        if ("basedata".equals(t) || "user".equals(t) || "creator".equals(t) || "modifier".equals(t) || "flex".equals(t)) {
            BasedataProp bp = "flex".equals(t) ? new FlexProp() : fd.getString("typeField") != null ? new ItemClassProp()
                    : "basedata".equals(t) ? new BasedataProp() : new UserProp();
            if (bp instanceof ItemClassProp) {
                ((ItemClassProp) bp).setTypePropName(fd.getString("typeField")); // its target is the entity that field names
            }
            boolean user = bp instanceof UserProp;
            bp.setBaseEntityId(fd.getString("target") == null && user ? "bos_user" : fd.getString("target"));
            addReference(type, key, column, bp, fd);
        } else if ("mulbasedata".equals(t)) {
            MulBasedataProp mp = new MulBasedataProp();
            mp.setBaseEntityId(fd.getString("target"));
            DynamicObjectType item = new DynamicObjectType(key);
            item.setParent(type);
            String table = fd.getString("table");
            item.setAlias(table != null ? table : type.getAlias() == null ? null : type.getAlias() + "_" + key);
            PKFieldProp pk = new PKFieldProp();
            add(item, "pkid", "fpkid", pk, null);
            BasedataProp bp = new BasedataProp();
            bp.setBaseEntityId(mp.getBaseEntityId());
            addReference(item, "fbasedataid", "fbasedataid", bp, null);
            mp.setItemType(item);
            add(type, key, column, mp, fd).setDbIgnore(true);
        } else {
            DynamicProperty p = simple(t, fd);
            add(type, key, column, p, fd);
            if (fd.containsKey("default")) {
                p.setDefaultValue(convert(fd.get("default"), p.getPropertyType()));
            }
        }
    }

    /** A reference holds the referenced row under key and its id under "key_id" (not stored apart). */
    private static void addReference(DynamicObjectType type, String key, String column, BasedataProp bp, JSONObject fd) {
        add(type, key, column, bp, fd);
        LongProp refId = new LongProp();
        refId.setRefId(true);
        refId.setDbIgnore(true);
        JSONObject target = bp.getBaseEntityId() == null ? null : FormsFile.get(bp.getBaseEntityId());
        JSONObject idDef = target == null ? null : fields(target).getJSONObject("id");
        if (idDef != null && "text".equals(idDef.getString("type")) || target != null && target.getBooleanValue("textRefId")) {
            // the target's id is a text (its number), or the forms file says the platform's is: so is the reference's id
            refId.setPropertyType(String.class);
            refId.setDefaultValue(null);
        }
        add(type, key + "_id", null, refId, null);
        bp.setRefIdProp(refId);
    }

    private static DynamicProperty simple(String t, JSONObject fd) {
        if (t == null) {
            return new TextProp();
        }
        switch (t) {
            case "mltext":
                return new MuliLangTextProp();
            case "integer":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "bigint":
                return new BigIntProp();
            case "decimal":
                return new DecimalProp();
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateProp();
            case "datetime":
            case "createtime":
            case "modifytime":
                return new DateTimeProp();
            case "time":
                return new TimeProp();
            case "picture":
                return new PictureProp();
            case "combo":
            case "mulcombo":
                ComboProp combo = "combo".equals(t) ? new ComboProp() : new MulComboProp();
                JSONArray items = fd.getJSONArray("items");
                for (int i = 0; items != null && i < items.size(); i++) {
                    JSONArray it = items.getJSONArray(i);
                    combo.getComboItems().add(new ValueMapItem(it.getString(0), new LocaleString(it.size() > 1 ? it.getString(1) : it.getString(0))));
                }
                return combo;
            case "billstatus":
                BillStatusProp status = new BillStatusProp();
                JSONArray st = fd.getJSONArray("items");
                if (st == null) {
                    // When the forms file lists no items, this stub fills in three fixed statuses,
                    // whereas the platform takes a bill status field's items from the form's own
                    // designed metadata.
                    st = JSONArray.parseArray("[[\"A\",\"暂存\"],[\"B\",\"已提交\"],[\"C\",\"已审核\"]]");
                }
                for (int i = 0; i < st.size(); i++) {
                    JSONArray it = st.getJSONArray(i);
                    LocaleString name = new LocaleString(it.size() > 1 ? it.getString(1) : it.getString(0));
                    status.getStatusItems().add(new BillStatusProp.StatusItemPro(it.getString(0), name));
                    status.getComboItems().add(new ValueMapItem(it.getString(0), name));
                }
                status.setDefaultValue("A");
                return status;
            default:
                return new TextProp();
        }
    }

    private static Object convert(Object v, Class<?> to) {
        if (v == null || to.isInstance(v)) {
            return v;
        }
        String s = v.toString();
        if (to == Integer.class) {
            return Integer.valueOf(s);
        } else if (to == Long.class) {
            return Long.valueOf(s);
        } else if (to == BigDecimal.class) {
            return new BigDecimal(s);
        } else if (to == Boolean.class) {
            return Boolean.valueOf(s);
        } else if (to == String.class) {
            return s;
        } else if (to == ILocaleString.class) {
            return new LocaleString(s);
        }
        return v;
    }
}
