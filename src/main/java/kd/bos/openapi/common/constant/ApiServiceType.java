/*
 * Kinds of v2 API: the stored apiservicetype value is the code (equal to the ordinal), and each
 * kind is edited in its own entity.
 */
package kd.bos.openapi.common.constant;

public enum ApiServiceType {
    OPERATION(0, "openapi_apilist"),
    AI(1, "openapi_apilist"),
    CUSTOM(2, "openapi_customapi"),
    SCRIPT(3, "openapi_scriptapi"),
    CUSTSERVLET(4, "openapi_customservlet");

    private final int code;
    private final String entityName;

    ApiServiceType(int code, String entityName) {
        this.code = code;
        this.entityName = entityName;
    }

    public int getCode() {
        return code;
    }

    public String getCodeString() {
        return String.valueOf(code);
    }

    public String getEntityName() {
        return entityName;
    }

    /** The kind with this code, or null. */
    public static ApiServiceType get(int code) {
        for (ApiServiceType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
