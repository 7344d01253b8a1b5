/*
 * Per-account local caches (at most 5000 entries, ten minutes each) of the open API runtime.
 * cacheBuilder starts a fresh cache for a key, dropping what the old one held; remove drops it.
 */
package kd.bos.openapi.base.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

public final class LocalCacheUtils {

    private static final Map<String, Cache<String, Object>> CACHES = new ConcurrentHashMap<>();

    private LocalCacheUtils() {
    }

    public static Cache<String, Object> cacheBuilder(String key) {
        Cache<String, Object> cache = CacheBuilder.newBuilder().maximumSize(5000)
                .expireAfterWrite(600, TimeUnit.SECONDS).build();
        CACHES.put(key, cache);
        return cache;
    }

    public static void remove(String key) {
        Cache<String, Object> cache = CACHES.remove(key);
        if (cache != null) {
            cache.invalidateAll();
        }
    }
}
