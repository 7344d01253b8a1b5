/*
 * Turns a stored record into plain maps and lists (for diffs and example data): each property by
 * name; referenced records and entry rows nested; multi-language text as its current text.
 */
package kd.bos.open.v3.core.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectUtil {
    private static final int MAX_DEPTH = 4;

    /** Every property of the record; null gives null. */
    public static Map<String, Object> object2Map(DynamicObject obj) {
        return obj == null ? null : toMap(obj, null, 0);
    }

    /**
     * Only the fields that requires names: a value 1 takes the field as it is, a nested map
     * selects fields of the referenced record or of every entry row.
     */
    public static Map<String, Object> object2Map(DynamicObject obj, Map<String, Object> requires) {
        if (obj == null) {
            return null;
        }
        return requires == null ? toMap(obj, null, 0) : toMap(obj, requires, 0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(DynamicObject obj, Map<String, Object> requires, int depth) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (requires == null) {
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                map.put(p.getName(), convert(obj.get(p.getName()), null, depth));
            }
        } else {
            for (Map.Entry<String, Object> e : requires.entrySet()) {
                if (!obj.containsProperty(e.getKey())) {
                    continue;
                }
                Object sub = e.getValue() instanceof Map ? e.getValue() : null;
                map.put(e.getKey(), convert(obj.get(e.getKey()), (Map<String, Object>) sub, depth));
            }
        }
        return map;
    }

    private static Object convert(Object value, Map<String, Object> requires, int depth) {
        if (value instanceof DynamicObject) {
            return depth >= MAX_DEPTH ? ((DynamicObject) value).getPkValue() : toMap((DynamicObject) value, requires, depth + 1);
        } else if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(depth >= MAX_DEPTH ? row.getPkValue() : toMap(row, requires, depth + 1));
            }
            return rows;
        } else if (value instanceof ILocaleString) {
            return value.toString();
        } else if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value;
    }
}
