/*
 * Lenient conversions of loosely typed values (page cache texts, model values, parameters) and
 * the texts of exceptions.
 */
package kd.bos.openapi.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;

public class DataUtil {
    private DataUtil() {
    }

    /** The value as text; null stays null. */
    public static String s(Object value) {
        return value == null ? null : value.toString();
    }

    /** The value as int; null, blank or non-numeric text gives 0. */
    public static int i(Object value) {
        return (int) l(value);
    }

    /** The value as long; null, blank or non-numeric text gives 0. */
    public static long l(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        String text = value == null ? "" : value.toString().trim();
        try {
            return text.isEmpty() ? 0 : new BigDecimal(text).longValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The value as boolean: true for Boolean.TRUE, "true" (any case), "1" or a non-zero number. */
    public static boolean x(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = value == null ? "" : value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /** The message of the innermost cause that has one, else the exception's class name. */
    public static String getMessage(Throwable e) {
        String message = null;
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                message = t.getMessage();
            }
        }
        return message != null ? message : (e == null ? "" : e.getClass().getName());
    }

    /** The full stack trace as text; "" for null. */
    public static String toString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
