/*
 * Builds the nested field selection of an entity read: a path a.b.c becomes {a: {b: {c: 1}}}.
 */
package kd.bos.open.v3.core.util;

import java.util.Map;
import java.util.TreeMap;

public class SQLUtil {
    @SuppressWarnings("unchecked")
    public static void addEntryProperty(Map<String, Object> requires, String[] path) {
        Map<String, Object> level = requires;
        for (int i = 0; i < path.length - 1; i++) {
            Object child = level.get(path[i]);
            if (!(child instanceof Map)) {
                child = new TreeMap<String, Object>();
                level.put(path[i], child);
            }
            level = (Map<String, Object>) child;
        }
        if (!(level.get(path[path.length - 1]) instanceof Map)) {
            level.put(path[path.length - 1], 1);
        }
    }
}
