/*
 * Date arithmetic and formatting.
 */
package kd.bos.openapi.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    private DateUtil() {
    }

    /** date moved by amount units of the Calendar field. */
    public static Date getDateAdd(Date date, int field, int amount) {
        // Works in the default time zone, and Calendar.add carries overflow into larger fields:
        // adding 2 with Calendar.HOUR_OF_DAY to 23:30 gives 01:30 the next day.
        Calendar calendar = Calendar.getInstance();
        // date must not be null, since Calendar.setTime throws a NullPointerException for it.
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /** The start of date's hour. */
    public static Date getDateWithoutMinute(Date date) {
        return truncate(date, false);
    }

    /** The start of date's day. */
    public static Date getDateWithoutHour(Date date) {
        return truncate(date, true);
    }

    /**
     * In the default time zone, 14:37:05.120 becomes 14:00:00.000 when hourToo is false and
     * 00:00:00.000 of the same day when it is true.
     */
    private static Date truncate(Date date, boolean hourToo) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (hourToo) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        }
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static String convertToStr(String pattern, Date date) {
        // A fresh formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
        // shared between threads; a null date gives null.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
