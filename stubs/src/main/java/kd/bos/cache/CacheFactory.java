/* Stand-in for the platform's cache factory: one shared temporary file cache, and one local memory cache
   per region and type. */
package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final TempFileCache tempFileCache = new TempFileCache();

    private final Map<List<String>, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /**
     * Returns the cache of the region and type, creating it with the given settings on first use;
     * later calls get the same cache and their settings are ignored.
     */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(List.of(region, type), key -> new LocalMemoryCache(config));
    }

    /** The stand-in store empties the local memory caches when it is reset, as their data came from it. */
    public void clearLocalMemoryCaches() {
        localCaches.clear();
    }
}
