/*
 * Thrown when an export grows past its size limit; unchecked so that it can pass through writers.
 */
package kd.bos.openapi.form.util.task;

public class SizeLimitExceededException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SizeLimitExceededException() {
        super("size limit exceeded");
    }
}
