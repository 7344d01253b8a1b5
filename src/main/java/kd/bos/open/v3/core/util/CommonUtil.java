/*
 * SQL text for the filter conditions of a list-query REST API: operators and compare values.
 */
package kd.bos.open.v3.core.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class CommonUtil {
    /** The SQL operator of a stored compare type (=, <>, >, in, not in, IS_NULL, CONTAINS ...). */
    public static String parseCompareType(String compare) {
        if (compare == null) {
            return null;
        }
        switch (compare) {
            case "IS_NULL":
                return "is null";
            case "IS_NOT_NULL":
                return "is not null";
            case "CONTAINS":
            case "STARTS_WITH":
            case "ENDS_WITH":
                return "like";
            case "NOT_CONTAINS":
                return "not like";
            case "IN":
                return "in";
            case "NOT_IN":
                return "not in";
            default:
                return compare.trim().toLowerCase();
        }
    }

    /** The value as the operator needs it: % wildcards for like, a list for in / not in. */
    public static Object parseCompareValue(String compare, Object value) {
        if (value == null || compare == null) {
            return value;
        }
        switch (compare) {
            case "CONTAINS":
            case "NOT_CONTAINS":
                return "%" + value + "%";
            case "STARTS_WITH":
                return value + "%";
            case "ENDS_WITH":
                return "%" + value;
            case "in":
            case "not in":
            case "IN":
            case "NOT_IN":
                return toList(value);
            default:
                return value;
        }
    }

    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value instanceof String) {
            for (String s : Arrays.asList(((String) value).split(","))) {
                list.add(s.trim());
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /** n copies of item joined by sep: join(3, "?", ", ") gives "?, ?, ?". */
    public static String join(int n, String item, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(item);
        }
        return sb.toString();
    }
}
