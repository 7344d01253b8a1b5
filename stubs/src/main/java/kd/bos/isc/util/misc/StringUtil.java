/* Stand-in for the integration platform's string helpers. */
package kd.bos.isc.util.misc;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The text cut to at most the given length. */
    public static String trim(String s, int length) {
        return s == null || s.length() <= length ? s : s.substring(0, length);
    }

    /** The messages of an exception and its causes, joined. */
    public static String getCascadeMessage(Throwable e) {
        StringBuilder text = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (text.length() > 0) {
                text.append(" <- ");
            }
            text.append(t.getClass().getSimpleName()).append(": ").append(t.getMessage());
        }
        return text.toString();
    }
}
