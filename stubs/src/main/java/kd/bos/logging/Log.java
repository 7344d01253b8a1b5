/* Stand-in for the form platform's logger. */
package kd.bos.logging;

/**
 * Logger interface, implemented by LogFactory over slf4j.
 */
public interface Log {
    void info(String message);

    void info(String message, Throwable e);

    void warn(String message);

    void warn(String message, Throwable e);

    void warn(Throwable e);

    void error(String message);

    void error(String message, Throwable e);

    void error(Throwable e);
}
