/*
 * Failure of the open platform (a platform KDException), carrying its error code; the message is what
 * the user is shown.
 */
package kd.bos.openapi.common.exception;

import java.util.IllegalFormatException;

import kd.bos.exception.KDException;
import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends KDException {
    private static final long serialVersionUID = 1L;

    private final ApiErrorCode errorCode;

    public OpenApiException(String message) {
        this(ApiErrorCode.ERROR, message);
    }

    /** The message is formatted with args (String.format) when any are given. */
    public OpenApiException(ApiErrorCode errorCode, String message, Object... args) {
        super(format(message, args));
        this.errorCode = errorCode;
    }

    public OpenApiException(ApiErrorCode errorCode, String message, Throwable cause) {
        super(message);
        initCause(cause);
        this.errorCode = errorCode;
    }

    public OpenApiException(Throwable cause, ApiErrorCode errorCode, String message) {
        this(errorCode, message, cause);
    }

    private static String format(String message, Object[] args) {
        if (args == null || args.length == 0 || message == null) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            return message;
        }
    }
}
