/*
 * Pieces of the SQL-like filter text of a list-query REST API: brackets, field names and values
 * cast to the type of the entity field they compare with.
 */
package kd.bos.open.v3.core.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class OpenApiRetrieveData {
    /** The text without surrounding blanks; null gives "". */
    public static String trim(Object value) {
        return value == null ? "" : value.toString().trim();
    }

    /** The field as the filter names it: a referenced record compares by its id. */
    public static String formatFieldName(MainEntityType entityType, String field) {
        IDataEntityProperty p = findProperty(entityType, field);
        if (p != null && DynamicObject.class.isAssignableFrom(p.getPropertyType())) {
            return field + ".id";
        }
        return field;
    }

    /** The value (or each element of a list) converted to the field's Java type. */
    public static Object cast(MainEntityType entityType, String field, Object value) {
        if (value == null) {
            return null;
        }
        IDataEntityProperty p = findProperty(entityType, field);
        Class<?> type = p == null ? null : p.getPropertyType();
        if (p != null && DynamicObject.class.isAssignableFrom(type)) {
            type = Long.class;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                list.add(castOne(type, o));
            }
            return list;
        }
        return castOne(type, value);
    }

    private static Object castOne(Class<?> type, Object v) {
        if (v == null || type == null) {
            return v;
        }
        String s = v.toString().trim();
        if (type == Long.class || type == long.class) {
            return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(s);
        } else if (type == Integer.class || type == int.class) {
            return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(s);
        } else if (type == BigDecimal.class) {
            return new BigDecimal(s);
        } else if (type == Boolean.class || type == boolean.class) {
            return v instanceof Boolean ? v : ("1".equals(s) || Boolean.parseBoolean(s));
        } else if (Date.class.isAssignableFrom(type) && !(v instanceof Date)) {
            String fmt = s.length() <= 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
            try {
                return new SimpleDateFormat(fmt).parse(s.replace('T', ' '));
            } catch (ParseException e) {
                throw new IllegalArgumentException(s, e);
            }
        } else if (type == String.class) {
            return s;
        }
        return v;
    }

    /** A header field, or entry.field inside an entry; null when not found. */
    private static IDataEntityProperty findProperty(DynamicObjectType type, String field) {
        if (type == null || field == null) {
            return null;
        }
        String[] parts = field.split("\\.");
        IDataEntityType current = type;
        IDataEntityProperty p = null;
        for (String part : parts) {
            if (!(current instanceof DynamicObjectType)) {
                return null;
            }
            p = ((DynamicObjectType) current).getProperties().get(part);
            if (p == null) {
                return null;
            }
            current = p instanceof EntryProp ? ((EntryProp) p).getItemType() : null;
        }
        return p;
    }
}
