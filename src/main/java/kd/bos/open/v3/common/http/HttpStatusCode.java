/*
 * The HTTP status codes that REST API responses are described with.
 */
package kd.bos.open.v3.common.http;

public enum HttpStatusCode {
    OK(200), CREATED(201), MULTI_STATUS(207), BAD_REQUEST(400), NOT_FOUND(404), CONFLICT(409),
    INTERNAL_SERVER_ERROR(500);

    private final int value;

    HttpStatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The constant of a numeric code, or null when the code is not known. */
    public static HttpStatusCode get(int code) {
        for (HttpStatusCode c : values()) {
            if (c.value == code) {
                return c;
            }
        }
        return null;
    }
}
