/*
 * The runtime's cache of API models found by URI: an entry is dropped when its API goes away.
 */
package kd.bos.openapi.base.util;

public final class ApiUriModelCacheUtil {

    /** Distributed cache region of the API models, keyed by URL format. */
    private static final String REGION = "openapi_uri_model";

    private ApiUriModelCacheUtil() {
    }

    public static void removeApiModelCache(String urlFormat) {
        if (urlFormat != null) {
            DistributeCacheUtil.removeCacheByKey(REGION, urlFormat);
        }
    }
}
