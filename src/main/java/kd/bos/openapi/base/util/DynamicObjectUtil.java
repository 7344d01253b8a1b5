/*
 * Turns a data object into plain maps and lists: entries become lists of row maps, a reference
 * becomes the referenced row's id, a multi-language text a map of language to text.
 */
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    public static Map<String, Object> serializeToMap(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (!DynamicPropertyUtil.notIncludeProperty(property)) {
                map.put(property.getName(), toPlain(obj.get(property)));
            }
        }
        return map;
    }

    private static Object toPlain(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(serializeToMap(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return new LinkedHashMap<String, Object>((ILocaleString) value);
        }
        return value;
    }
}
