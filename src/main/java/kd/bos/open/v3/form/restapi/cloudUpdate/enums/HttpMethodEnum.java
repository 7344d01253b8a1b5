/*
 * HTTP methods of a REST API as the resource cloud numbers them; fromValue gives the method name
 * shown in the cloud-update list.
 */
package kd.bos.open.v3.form.restapi.cloudUpdate.enums;

public enum HttpMethodEnum {
    GET(0), POST(1), PUT(2), DELETE(3), PATCH(4);

    private final int value;

    HttpMethodEnum(int value) {
        this.value = value;
    }

    /** Name of the method numbered value, or "" for an unknown number. */
    public static String fromValue(int value) {
        for (HttpMethodEnum method : values()) {
            if (method.value == value) {
                return method.name();
            }
        }
        return "";
    }
}
