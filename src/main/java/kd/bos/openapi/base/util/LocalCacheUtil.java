/*
 * Node-local caches of the open API runtime, one per region (a class or a name) and account; the
 * editors clear a region after a change so that the runtime reads the new definition.
 */
package kd.bos.openapi.base.util;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;

public final class LocalCacheUtil {

    private LocalCacheUtil() {
    }

    public static void clear(Class<?> region) {
        clear(region.getName());
    }

    public static void clear(String region) {
        CacheConfigInfo config = new CacheConfigInfo();
        config.setMaxItemSize(5000);
        config.setTimeout(600);
        CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache("OpenAPI".concat(RequestContext.get().getAccountId()), region, config)
                .clear();
    }
}
