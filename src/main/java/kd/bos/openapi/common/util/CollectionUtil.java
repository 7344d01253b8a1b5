/*
 * Null-safe emptiness checks of collections, maps and arrays.
 */
package kd.bos.openapi.common.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtil {
    private CollectionUtil() {
    }

    /**
     * Null and a collection with no elements both count as empty, so callers need no separate null
     * check before iterating.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * An array counts as empty only when null or of length zero; an array holding only null
     * elements is not empty.
     */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
