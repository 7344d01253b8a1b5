/* Stand-in for the form platform: string helpers (those of commons-lang3, plus Object arguments). */
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
    /** True when the value is not null and its text is not blank. */
    public static boolean isNotBlank(Object value) {
        return value != null && isNotBlank(value.toString());
    }
}
