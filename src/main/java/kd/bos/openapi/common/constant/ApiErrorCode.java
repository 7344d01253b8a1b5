/*
 * Error codes that open-platform failures carry: each has the HTTP-like status code that a reply
 * shows for it.
 */
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {
    ERROR("500"),
    HTTP_BAD_REQUEST("400"),
    HTTP_INTERNAL_ERROR("500"),
    LOGIN_BIZ_ERROR("601"),
    Data_NotFound("404"),
    Data_Invalid("422");

    private final String statusCode;

    ApiErrorCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
