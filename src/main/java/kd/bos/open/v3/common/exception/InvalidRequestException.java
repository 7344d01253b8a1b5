/*
 * A REST API request or its configured example that does not fit its schema (HTTP 400).
 */
package kd.bos.open.v3.common.exception;

import kd.bos.open.v3.common.http.HttpStatusCode;

public class InvalidRequestException extends RestApiException {
    private static final long serialVersionUID = 1L;

    public InvalidRequestException(String message) {
        super(message, HttpStatusCode.BAD_REQUEST);
    }

    public InvalidRequestException(String message, Throwable cause) {
        this(message);
        initCause(cause);
    }
}
