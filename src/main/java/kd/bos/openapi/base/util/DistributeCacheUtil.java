/*
 * Values shared across nodes, kept in the platform's distributed cache; the type names the cache
 * region and the key the entry in it.
 */
package kd.bos.openapi.base.util;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public final class DistributeCacheUtil {

    private DistributeCacheUtil() {
    }

    private static DistributeSessionlessCache cache(String type) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(type);
    }

    public static Object getCacheByKey(String type, String key) {
        return cache(type).get(key);
    }

    /** A timeout of zero or less keeps nothing, since the entry would be stale at once. */
    public static void setCacheByKey(String type, String key, Object value, int timeout, TimeUnit unit) {
        if (timeout <= 0) {
            cache(type).remove(key);
            return;
        }
        cache(type).put(key, value, timeout, unit);
    }

    public static void removeCacheByKey(String type, String key) {
        cache(type).remove(key);
    }
}
