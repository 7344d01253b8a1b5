/*
 * Reads the open platform's system parameters.
 */
package kd.bos.openapi.common.spi;

public interface OpenApiDataService {
    /** The parameter's value as text, or defaultValue when it is not set. */
    String getSysParameter(String key, String defaultValue);
}
