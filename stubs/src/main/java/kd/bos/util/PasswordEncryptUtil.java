/*
 * Stand-in for the form platform's password hashing: a stored password is "<salt>$<hex SHA-256 of
 * salt + password>", so it can be checked with the salt given or with the salt it carries. A password
 * given in the platform encrypter's form counts as its plain text.
 */
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordEncryptUtil {
    public static String encryptPassword(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((salt + kd.bos.encrypt.EncrypterFactory.getEncrypter().decode(password)).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(salt).append('$');
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean checkPassword(String password, String stored) {
        int mark = stored == null ? -1 : stored.indexOf('$');
        return mark >= 0 && checkPasswordWithSalt(stored.substring(0, mark), password, stored);
    }

    public static boolean checkPasswordWithSalt(String salt, String password, String stored) {
        return password != null && stored != null && stored.equals(encryptPassword(salt, password));
    }
}
