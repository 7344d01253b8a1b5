/*
 * Null-safe text helpers.
 */
package kd.bos.openapi.common.util;

public class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** How often ch occurs in text (0 for null). */
    public static int countMatches(String text, char ch) {
        int count = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == ch) {
                    count++;
                }
            }
        }
        return count;
    }

    /** text without leading and trailing blanks; null stays null. */
    public static String trim(String text) {
        return text == null ? null : text.trim();
    }

    /** text cut to at most maxLength characters; null stays null. */
    public static String trim(String text, int maxLength) {
        return text == null || text.length() <= maxLength ? text : text.substring(0, maxLength);
    }
}
