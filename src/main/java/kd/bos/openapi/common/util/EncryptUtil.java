/*
 * Generates secrets.
 */
package kd.bos.openapi.common.util;

import java.security.SecureRandom;

public class EncryptUtil {
    /**
     * 62 letters and digits, so each character carries about 5.95 bits and a 32-character code
     * about 190 bits.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int LENGTH = 32;
    /**
     * One instance is shared by every call instead of creating and seeding a new generator each
     * time.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptUtil() {
    }

    /** A random 32-character secret of letters and digits. */
    public static String generatePwCode() {
        StringBuilder code = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            // nextInt(62) returns 0 to 61 with equal chance, so every letter and digit is equally
            // likely at each position.
            code.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return code.toString();
    }
}
