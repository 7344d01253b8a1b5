/* Stand-in for the form platform: whether its circuit breaker is switched on (a setting). */
package kd.bos.govern;

import kd.bos.host.Settings;

public class GovernConfigs {
    public static boolean getBreakerEnable() {
        return Boolean.parseBoolean(Settings.get("kd.breaker.enable", "true"));
    }
}
