/* Stand-in for the form platform: a tenant's system property, from the settings. */
package kd.bos.session;

import kd.bos.host.Settings;

public class SystemPropertyUtils {
    public static String getProptyByTenant(String key, String tenantId) {
        return Settings.get(key, null);
    }
}
