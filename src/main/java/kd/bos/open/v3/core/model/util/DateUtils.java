/*
 * Date text of REST API examples.
 */
package kd.bos.open.v3.core.model.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class DateUtils {
    /** The time in the given SimpleDateFormat pattern; null gives null. */
    public static String formatDateTime(Timestamp time, String pattern) {
        return time == null ? null : new SimpleDateFormat(pattern).format(time);
    }
}
