/*
 * Drops cached data that the API runtime keeps per API record in the shared cache, so that a
 * saved change is used on the next call.
 */
package kd.bos.form.plugin.open.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class RedisCacheUtils {
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("OPENAPI_API_CACHE");

    private RedisCacheUtils() {
    }

    /** Removes the entry of one kind (e.g. query_ksql) cached for the API with this id. */
    public static void remove(String apiId, String type) {
        CACHE.remove(apiId + ":" + type);
    }
}
