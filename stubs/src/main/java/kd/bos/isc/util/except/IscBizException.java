/* Stand-in for the integration platform: a business error. */
package kd.bos.isc.util.except;

public class IscBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IscBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
