/*
 * Whether an API runs asynchronously, as stored in its isasync field.
 */
package kd.bos.openapi.common.constant;

public enum AsyncTypeEnum {
    ASYNC("1");

    private final String value;

    AsyncTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
