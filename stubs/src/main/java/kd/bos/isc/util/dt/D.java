/* Stand-in for the integration platform's value conversions (null-safe). */
package kd.bos.isc.util.dt;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

public class D {
    /** The value as text; null for null or blank text. */
    public static String s(Object value) {
        if (value == null) {
            return null;
        }
        String s = value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString();
        return s == null || s.trim().isEmpty() ? null : s;
    }

    public static long l(Object value) {
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    public static int i(Object value) {
        return (int) l(value);
    }

    public static boolean x(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    public static Timestamp t(Object value) {
        if (value == null || value instanceof Timestamp) {
            return (Timestamp) value;
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Timestamp(((Number) value).longValue());
        }
        return Timestamp.valueOf(value.toString());
    }
}
