/*
 * Clears the contents of every cache the cache manager knows about and logs the names of the
 * caches it cleared.
 */
package org.evriren.trendz.service.provider.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

@Service
public class CacheService {

    private static final Logger log = LoggerFactory.getLogger(CacheService.class);

    @Autowired
    private CacheManager cacheManager;

    /**
     * Empties every cache of the cache manager.
     */
    public void clearCaches() {
        for (String cacheName : cacheManager.getCacheNames()) {
            // getCacheNames only lists names, and getCache may still return null for one of them,
            // so the null check keeps the loop going.
            Cache cache = cacheManager.getCache(cacheName);
            if (cache != null) {
                cache.clear();
            }
        }
        log.info("Caches cleared: {}", cacheManager.getCacheNames());
    }
}
