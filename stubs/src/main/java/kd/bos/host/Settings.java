/*
 * Stand-in for the form platform's configuration: settings come from system properties, with the
 * defaults below. The loopback stand-in servers put their addresses here when they start.
 */
package kd.bos.host;

public final class Settings {
    private Settings() {
    }

    public static String get(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static void set(String key, String value) {
        System.setProperty(key, value);
    }
}
