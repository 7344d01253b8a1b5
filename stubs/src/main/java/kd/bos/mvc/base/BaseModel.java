/*
 * Stand-in for the form platform: the data model of an open form over one DynamicObject of the form's
 * entity type. Header fields and entry/sub-entry fields are reached by key (the forms file tells which
 * entry holds a field); setValue reports each change to the view, which fires propertyChanged.
 */
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormsFile;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseModel implements IDataModel {
    /** Receives each changed value: key, row (-1 header), parent row, old value, new value. */
    public interface ChangeListener {
        void changed(String key, int row, int parentRow, Object oldValue, Object newValue);

        void rowAdded(String entryKey, int row);

        void rowDeleted(String entryKey, int[] rows);
    }

    private final String entityNumber;
    private final JSONObject def;
    /** field key -> path of entry keys that hold it (empty for a header field). */
    private final Map<String, String[]> fieldEntries = new HashMap<>();
    private final Map<String, String> targets = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> context = new HashMap<>();
    private final Map<String, Object> loose = new HashMap<>();
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private ChangeListener listener;

    public BaseModel(String entityNumber) {
        this.entityNumber = entityNumber;
        this.def = FormsFile.get(entityNumber);
        if (def != null) {
            index(def, new String[0]);
        }
    }

    private void index(JSONObject d, String[] path) {
        JSONObject fields = d.getJSONObject("fields");
        if (fields != null) {
            for (String k : fields.keySet()) {
                fieldEntries.put(k.toLowerCase(), path);
                String target = fields.getJSONObject(k).getString("target");
                String type = fields.getJSONObject(k).getString("type");
                if (target == null && "user".equals(type)) {
                    target = "bos_user";
                }
                if (target != null) {
                    targets.put(k.toLowerCase(), target);
                }
            }
        }
        JSONObject entries = d.getJSONObject("entries");
        if (entries != null) {
            for (String e : entries.keySet()) {
                String[] p = new String[path.length + 1];
                System.arraycopy(path, 0, p, 0, path.length);
                p[path.length] = e;
                fieldEntries.put(e.toLowerCase(), path);
                index(entries.getJSONObject(e), p);
            }
        }
    }

    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    /** True when the forms file defines this form's entity, so that it has a DynamicObject. */
    public boolean isDefined() {
        return def != null;
    }

    public void createNewData() {
        dataEntity = def == null ? null : new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
        JSONObject entries = def == null ? null : def.getJSONObject("entries");
        for (String e : entries == null ? java.util.Collections.<String>emptySet() : entries.keySet()) {
            for (int i = 0; i < entries.getJSONObject(e).getIntValue("defaultRows"); i++) {
                dataEntity.getDynamicObjectCollection(e).addNew(); // rows the form is designed with
            }
        }
        loose.clear();
        currentRows.clear();
        dataChanged = false;
    }

    /** Shows a stored record (or a given object) in this model. */
    public void setDataEntity(DynamicObject obj) {
        dataEntity = obj;
        currentRows.clear();
        dataChanged = false;
    }

    private String[] pathOf(String key) {
        String[] p = fieldEntries.get(key.toLowerCase());
        return p == null ? new String[0] : p;
    }

    /** The entry that holds field key (innermost), or null for a header field. */
    public String entryOf(String key) {
        String[] p = pathOf(key);
        return p.length == 0 ? null : p[p.length - 1];
    }

    /** The row object that holds key: header, entry row or sub-entry row (of the entry's current row). */
    public DynamicObject holder(String key, int row, int parentRow) {
        String[] path = pathOf(key);
        DynamicObject obj = dataEntity;
        for (int i = 0; i < path.length && obj != null; i++) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(path[i]);
            int idx;
            if (i == path.length - 1) {
                idx = row;
            } else if (i == path.length - 2 && parentRow >= 0) {
                idx = parentRow;
            } else {
                idx = getEntryCurrentRowIndex(path[i]);
            }
            if (idx < 0 && i == path.length - 1) {
                idx = getEntryCurrentRowIndex(path[i]);
            }
            obj = idx >= 0 && idx < rows.size() ? rows.get(idx) : null;
        }
        return obj;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    private Object getValue(String key, int row, int parentRow) {
        if (dataEntity == null) {
            return loose.get(key);
        }
        DynamicObject obj = holder(key, row, parentRow);
        if (row >= 0 && "id".equals(key) && pathOf(key).length == 0 && topEntries().size() == 1) {
            // the id of a row: on a form with one entry, the platform reads that entry's row
            obj = getEntryRowEntity(topEntries().get(0), row);
        }
        return obj == null ? null : obj.get(key);
    }

    private List<String> topEntries() {
        JSONObject entries = def == null ? null : def.getJSONObject("entries");
        return entries == null ? new ArrayList<>() : new ArrayList<>(entries.keySet());
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    private void setValue(String key, Object value, int row, int parentRow) {
        if (row < 0 && dataEntity != null && entryOf(key) != null) {
            row = getEntryCurrentRowIndex(entryOf(key)); // no row given: the entry's current row
        }
        Object old;
        if (dataEntity == null) {
            old = loose.put(key, value);
        } else {
            DynamicObject obj = holder(key, row, parentRow);
            if (obj == null) {
                throw new IndexOutOfBoundsException("No row " + row + " for field " + key);
            }
            old = obj.get(key);
            value = reference(obj, key, value);
            obj.set(key, value);
            value = obj.get(key);
        }
        if (!same(old, value)) {
            dataChanged = true;
            if (listener != null) {
                listener.changed(key, pathOf(key).length == 0 ? -1 : row, parentRow, old, value);
            }
        }
    }

    /** A basedata field set by id holds the referenced row loaded from its entity. */
    private Object reference(DynamicObject obj, String key, Object value) {
        String target = targets.get(key.toLowerCase());
        DynamicProperty p = obj.getDataEntityType().getProperty(key);
        String named = p instanceof kd.bos.entity.property.ItemClassProp ? obj.getString(((kd.bos.entity.property.ItemClassProp) p).getTypePropName()) : null;
        if (named != null && !named.isEmpty()) {
            target = named; // the entity its type field names
        }
        if (p instanceof kd.bos.entity.property.MulBasedataProp && (value == null || value instanceof Object[]
                || value instanceof java.util.Collection && !(value instanceof DynamicObjectCollection))) {
            // a multi-select basedata field set by ids: one row per id holding the referenced row (none when cleared)
            DynamicObjectCollection rows = new DynamicObjectCollection(
                    ((kd.bos.entity.property.MulBasedataProp) p).getDynamicCollectionItemPropertyType(), obj);
            for (Object id : value == null ? java.util.Collections.emptyList()
                    : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (java.util.Collection<?>) value) {
                rows.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(id, target));
            }
            return rows;
        }
        if (target == null || !(p instanceof DynamicComplexProperty) || value == null || value instanceof DynamicObject) {
            return value;
        }
        if ("".equals(value) || Long.valueOf(0L).equals(value) || "0".equals(value)) {
            return null;
        }
        try {
            DynamicObject ref = BusinessDataServiceHelper.loadSingle(value, target);
            if (ref != null) {
                return ref;
            }
        } catch (RuntimeException ignored) {
            // not stored: keep only the id
        }
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(target));
        ref.set("id", value);
        return ref;
    }

    private static boolean same(Object a, Object b) {
        if (empty(a) && empty(b)) { // an empty field set empty again does not change
            return true;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a != null && b != null && !a.getClass().equals(b.getClass())) {
            return String.valueOf(a).equals(String.valueOf(b));
        }
        return Objects.equals(a, b);
    }

    private static boolean empty(Object v) {
        return v == null || "".equals(v) || v instanceof ILocaleString && ((ILocaleString) v).values().stream().allMatch(t -> t == null || t.isEmpty());
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * In this stub includeEntry is ignored: the one object comes back with all its entry rows
     * either way, whereas the platform's model uses the flag to decide whether entry rows are
     * included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return dataEntity == null ? EntityMetadataCache.getDataEntityType(entityNumber)
                : (MainEntityType) dataEntity.getDataEntityType();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String[] path = pathOf(key);
        DynamicObjectType type = getDataEntityType();
        for (String e : path) {
            type = (DynamicObjectType) ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) type
                    .getProperty(e)).getDynamicCollectionItemPropertyType();
        }
        return type.getProperty(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObject obj = dataEntity;
        if (obj == null) {
            return new DynamicObjectCollection();
        }
        for (String e : pathOf(entryKey)) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(e);
            int idx = getEntryCurrentRowIndex(e);
            obj = idx >= 0 && idx < rows.size() ? rows.get(idx) : null;
            if (obj == null) {
                return new DynamicObjectCollection();
            }
        }
        return obj.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey.toLowerCase());
        if (r == null) {
            return getEntryRowCount(entryKey) > 0 ? 0 : -1;
        }
        return r;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(), row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return added(entryKey, rows.size() - 1);
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row.getDataEntityType() == rows.getDynamicObjectType()) {
            rows.add(row);
        } else {
            DynamicObject copy = rows.addNew();
            for (Object p : row.getDataEntityType().getProperties()) {
                String name = ((DynamicProperty) p).getName();
                if (copy.containsProperty(name) && !(p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty)) {
                    copy.set(name, row.get(name));
                }
            }
        }
        return added(entryKey, rows.size() - 1);
    }

    private int added(String entryKey, int row) {
        DynamicObject r = getEntryEntity(entryKey).get(row);
        if (r.getDataEntityType().getProperty("pid") != null && Long.valueOf(0L).equals(r.getPkValue())) {
            // a tree entry's new row gets its id at once: child rows name it in their pid
            r.set("id", kd.bos.id.ID.genLongId());
        }
        dataChanged = true;
        currentRows.put(entryKey.toLowerCase(), row);
        if (listener != null) {
            listener.rowAdded(entryKey, row);
        }
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject obj = new DynamicObject(rows.getDynamicObjectType());
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, obj);
        return added(entryKey, at);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        List<DynamicObject> gone = new ArrayList<>();
        for (int r : rows) {
            if (r >= 0 && r < coll.size()) {
                gone.add(coll.get(r));
            }
        }
        coll.removeAll(gone);
        currentRows.remove(entryKey.toLowerCase());
        dataChanged = true;
        if (listener != null) {
            listener.rowDeleted(entryKey, rows);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        int[] rows = new int[coll.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        coll.clear();
        currentRows.remove(entryKey.toLowerCase());
        if (rows.length > 0) {
            dataChanged = true;
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public void updateCache() {
        // the model lives in memory: nothing to write back
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        dataChanged = true;
    }

    @Override
    public void putContextVariable(String key, Object value) {
        context.put(key, value);
    }

    public Object getPKValue() {
        return dataEntity == null ? null : dataEntity.getPkValue();
    }

    public DynamicObject getEntryCurrentRow(String entryKey) {
        return getEntryRowEntity(entryKey, getEntryCurrentRowIndex(entryKey));
    }
}
