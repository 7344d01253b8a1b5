/*
 * Stand-in for the integration platform's test-password check: the password is configured as a
 * setting holding "sha256:" and the password as PasswordEncryptUtil stores it. An empty or wrong password never passes.
 */
package kd.isc.iscb.formplugin.safety;

import kd.bos.host.Settings;
import kd.bos.util.PasswordEncryptUtil;

public class Util {
    public static ValidResult validTestPassWord(String password, String settingKey) {
        if (password == null || password.isEmpty()) {
            return ValidResult.password_isnull;
        }
        String stored = Settings.get(settingKey, null);
        if (stored == null || stored.isEmpty()) {
            return ValidResult.check_failed;
        }
        if (!stored.startsWith("sha256:")) {
            return ValidResult.password_unencrypted;
        }
        return PasswordEncryptUtil.checkPassword(password, stored.substring(7)) ? ValidResult.match : ValidResult.not_match;
    }
}
