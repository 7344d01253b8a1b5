/*
 * Publication status of an API as stored in its status field.
 */
package kd.bos.openapi.common.constant;

public enum ApiStatus {
    DISABLE("0");

    private final String code;

    ApiStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
