/* Stand-in for the form platform's logger factory: hands on to slf4j. */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps an slf4j logger per class; the Throwable-only calls log the exception's message, as the
 * text "null" when absent.
 */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        final Logger logger = LoggerFactory.getLogger(type);
        return new Log() {
            public void info(String message) {
                logger.info(message);
            }

            public void info(String message, Throwable e) {
                logger.info(message, e);
            }

            public void warn(String message) {
                logger.warn(message);
            }

            public void warn(String message, Throwable e) {
                logger.warn(message, e);
            }

            public void warn(Throwable e) {
                logger.warn(String.valueOf(e.getMessage()), e);
            }

            public void error(String message) {
                logger.error(message);
            }

            public void error(String message, Throwable e) {
                logger.error(message, e);
            }

            public void error(Throwable e) {
                logger.error(String.valueOf(e.getMessage()), e);
            }
        };
    }
}
