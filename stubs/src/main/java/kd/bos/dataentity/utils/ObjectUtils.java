/* Stand-in for the form platform: object helpers (those of commons-lang3). */
package kd.bos.dataentity.utils;

public class ObjectUtils extends org.apache.commons.lang3.ObjectUtils {
}
