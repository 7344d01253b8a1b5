/* Stand-in for the form platform: the developer (ISV) of this environment; its id is the setting "isv.id", by default the
 * platform's built-in developer, the one the plugins compare with. */
package kd.bos.servicehelper;

import kd.bos.host.Settings;

public final class ISVServiceHelper {
    private ISVServiceHelper() {
    }

    public static ISVInfo getISVInfo() {
        return new ISVInfo(Settings.get("isv.id", "kingdee"));
    }

    /** The developer's identity. */
    public static class ISVInfo {
        private final String id;

        public ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
