/*
 * An error of a REST API, carrying the HTTP status it answers with.
 */
package kd.bos.open.v3.common.exception;

import kd.bos.open.v3.common.http.HttpStatusCode;

public class RestApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final HttpStatusCode status;

    public RestApiException(String message, HttpStatusCode status) {
        super(message);
        this.status = status;
    }

    public HttpStatusCode getStatus() {
        return status;
    }
}
