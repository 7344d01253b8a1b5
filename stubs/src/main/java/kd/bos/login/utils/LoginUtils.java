/* Stand-in for the form platform: the salt of a user's or app's stored password. */
package kd.bos.login.utils;

public class LoginUtils {
    public static String getCorrectUserIDSalt(String id) {
        return id;
    }
}
