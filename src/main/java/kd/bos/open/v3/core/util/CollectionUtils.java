/*
 * Null-safe collection helpers.
 */
package kd.bos.open.v3.core.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    /** Each element as a Long (numbers and numeric text); null stays null. */
    public static Long[] toLongArray(List<Object> list) {
        // A null list gives an empty array, not null.
        if (list == null) {
            return new Long[0];
        }
        Long[] out = new Long[list.size()];
        for (int i = 0; i < out.length; i++) {
            Object o = list.get(i);
            // Numbers are cut to long by longValue, so 3.9 gives 3. Text is trimmed and then
            // parsed, so " 42 " gives 42, and text that is not a whole number throws
            // NumberFormatException.
            out[i] = o == null ? null : (o instanceof Number ? ((Number) o).longValue() : Long.valueOf(o.toString().trim()));
        }
        return out;
    }
}
