/* Stand-in for the form platform: whether this is a rebranded (OEM) environment; the setting "oem". */
package kd.bos.servicehelper.devportal;

import kd.bos.host.Settings;

public final class DevVerifyServiceHelper {
    private DevVerifyServiceHelper() {
    }

    public static boolean isOEMEnv() {
        return Boolean.parseBoolean(Settings.get("oem", "false"));
    }
}
