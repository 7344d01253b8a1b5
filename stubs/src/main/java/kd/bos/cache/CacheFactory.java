/* Stand-in for the form platform's cache factory: every cache is a map in memory. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();
    private final Map<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> local = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return distributed.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return local.computeIfAbsent(region + "/" + type, r -> new LocalMemoryCache());
    }

    /** Empties every cache (a new session of the host); the cache objects stay, as classes hold them. */
    public void clearAll() {
        distributed.values().forEach(DistributeSessionlessCache::clear);
        local.values().forEach(LocalMemoryCache::clear);
    }
}
