/*
 * Stand-in for the form platform: a data row of a DynamicObjectType. Values are kept by property name
 * (case-insensitive). A reference (basedata) property holds the referenced DynamicObject and keeps its id
 * readable as "<key>_id"; an entry property holds a DynamicObjectCollection of rows.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Object p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (!(dp instanceof DynamicCollectionProperty)) {
                values.put(key(dp.getName()), fresh(dp.getDefaultValue()));
            }
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static Object fresh(Object v) {
        if (v instanceof LocaleString) {
            OrmLocaleValue copy = new OrmLocaleValue();
            copy.putAll((LocaleString) v);
            return copy;
        }
        return v;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
                Object head = get(name.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        return get(p);
    }

    public Object get(IDataEntityProperty property) {
        String k = key(property.getName());
        if (property instanceof DynamicCollectionProperty && !values.containsKey(k)) {
            values.put(k, ((DynamicCollectionProperty) property).createCollection(this));
        }
        return values.get(k);
    }

    /** The value of the type's property at that position. */
    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        set(p, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        if (ILocaleString.class.equals(property.getPropertyType()) && value != null && !(value instanceof OrmLocaleValue)) {
            // an mltext field holds an OrmLocaleValue: wrap a text, copy another locale string
            OrmLocaleValue ls = new OrmLocaleValue();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    ls.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
                }
            } else {
                ls.setLocaleValue(value.toString());
            }
            value = ls;
        } else if (value instanceof Integer && Long.class.equals(property.getPropertyType())) {
            value = ((Integer) value).longValue(); // whole numbers take the field's type
        } else if (value instanceof Long && Integer.class.equals(property.getPropertyType())) {
            value = ((Long) value).intValue();
        }
        values.put(key(property.getName()), value);
        if (property instanceof DynamicComplexProperty) {
            DynamicProperty refId = ((DynamicComplexProperty) property).getRefIdProp();
            if (refId != null) {
                // the id of the referenced row (a bare id given instead of the row is kept as is)
                Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                values.put(key(refId.getName()), id == null ? refId.getDefaultValue() : id);
            }
        } else if (property.getName().endsWith("_id")) {
            // a reference's id was set: drop the held object if it is another row
            String ref = property.getName().substring(0, property.getName().length() - 3);
            DynamicProperty rp = type.getProperty(ref);
            if (rp instanceof DynamicComplexProperty && ((DynamicComplexProperty) rp).getRefIdProp() == property) {
                Object held = values.get(key(ref));
                if (held instanceof DynamicObject && !String.valueOf(((DynamicObject) held).getPkValue()).equals(String.valueOf(value))) {
                    values.put(key(ref), null);
                }
            }
        }
    }

    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toNumber(get(name)).longValue();
    }

    public int getInt(String name) {
        return toNumber(get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString || v == null) {
            return (ILocaleString) v;
        }
        OrmLocaleValue ls = new OrmLocaleValue();
        ls.setLocaleValue(v.toString());
        return ls;
    }

    private static Number toNumber(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof DynamicObject) {
            return toNumber(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
