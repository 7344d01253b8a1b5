/* Stand-in for the integration platform: whether a text is a run of decimal digits. */
package kd.bos.isc.util.script.encoding;

public class Hex {
    public static boolean isNumber(String text) {
        return text != null && !text.isEmpty() && text.chars().allMatch(Character::isDigit);
    }
}
