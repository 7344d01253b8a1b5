/*
 * Comparators for sorting texts.
 */
package kd.bos.openapi.common.util;

import java.util.Comparator;

public class ComparatorUtil {
    private ComparatorUtil() {
    }

    /** Natural order of texts, null first. */
    public static Comparator<String> getStringComparator() {
        return Comparator.nullsFirst(Comparator.naturalOrder());
    }
}
