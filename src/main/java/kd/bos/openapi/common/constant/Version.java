/*
 * Generations of the open platform's API definitions, as stored in the version field.
 */
package kd.bos.openapi.common.constant;

public enum Version {
    TWO("2");

    /** Field of an API definition that holds its version. */
    public static final String VERSION = "version";

    private final String ver;

    Version(String ver) {
        this.ver = ver;
    }

    public String getVer() {
        return ver;
    }
}
