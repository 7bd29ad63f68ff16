/*
 * Builds the application's cache manager from "cache.specs" settings that Spring binds into a map
 * of per-cache specs. Each map key becomes a cache name. Each spec can add an expiry after write,
 * a size bound, both or neither, before its Caffeine cache is registered under that name.
 */
package org.evriren.trendz.service.provider.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.github.benmanes.caffeine.cache.Caffeine;
import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Builds the caches from the "cache.specs" settings, one entry per CacheConfigurationName value;
 * caches without an entry are kept without limits.
 */
@Configuration
@EnableCaching
@ConfigurationProperties(prefix = "cache")
@Data
public class CaffeineCacheConfiguration {

    /**
     * Keyed by cache name, filled from properties such as cache.specs.<name>.maxSize; it stays
     * empty when no specs are configured.
     */
    private Map<String, CaffeineCacheSpecs> specs = new HashMap<>();

    @Bean
    public CacheManager cacheManager() {
        CaffeineCacheManager cacheManager = new CaffeineCacheManager();
        specs.forEach((name, spec) -> {
            Caffeine<Object, Object> builder = Caffeine.newBuilder();
            // A null setting means that limit is not set. For example, timeToLiveInMinutes 10 with
            // maxSize 500 drops each entry 10 minutes after it is written and keeps at most 500
            // entries.
            if (spec.getTimeToLiveInMinutes() != null) {
                builder.expireAfterWrite(spec.getTimeToLiveInMinutes(), TimeUnit.MINUTES);
            }
            if (spec.getMaxSize() != null) {
                builder.maximumSize(spec.getMaxSize());
            }
            // registerCustomCache stores the built Caffeine cache under the spec's name, so a
            // later getCache with that name returns it.
            cacheManager.registerCustomCache(name, builder.build());
        });
        return cacheManager;
    }
}
