/*
 * The reply body of an open-platform API: status, errorCode ("0" on success), message and data.
 */
package kd.bos.openapi.common.result;

public class OpenApiResult {
    private final boolean status;
    private final String errorCode;
    private final String message;
    private final Object data;

    private OpenApiResult(boolean status, String errorCode, String message, Object data) {
        this.status = status;
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    /** Builds results. */
    public static class Builder {
        /** A successful result with an empty message. */
        public OpenApiResult success(Object data) {
            return new OpenApiResult(true, "0", "", data);
        }
    }
}
