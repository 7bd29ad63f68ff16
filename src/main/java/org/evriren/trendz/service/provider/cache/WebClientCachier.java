/*
 * Wraps platform calls so that repeated requests are answered from the apiCalls cache. getOrFetch
 * stores list answers as JSON text and parses them back on each hit. getOrFetchTelemetry stores
 * the telemetry map object as it is. Both methods build the cache key at call time, but they read
 * the cache and call the supplier only when the result is subscribed.
 */
package org.evriren.trendz.service.provider.cache;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Component;
import org.evriren.trendz.service.provider.TsData;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Keeps answers of platform calls in the apiCalls cache, keyed by request name, request key and
 * the user's token (answers follow the user's access rights), and makes the call only on a miss.
 */
@Component
public class WebClientCachier {

    /**
     * Unknown JSON fields are ignored, so cached JSON can be read back into a type that lacks some
     * of its fields.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Autowired
    private CacheManager cacheManager;

    private Cache apiCallsCache;

    @PostConstruct
    public void init() {
        // The cache is looked up once after injection, and both methods use this reference.
        apiCallsCache = cacheManager.getCache(CacheConfigurationName.apiCallsCacheName.getValue());
    }

    /**
     * The items are kept as JSON and read back with typeReference, so every hit gets its own copies
     * that callers may change. An answer that fails is not kept.
     */
    public <T> Flux<T> getOrFetch(String requestName, String key, String jwtToken,
                                  Supplier<Flux<T>> supplier, TypeReference<List<T>> typeReference) {
        // For example, request "devices" with key "type=boiler" gives
        // "devices|type=boiler|<token>". Two users with different tokens therefore get separate
        // entries.
        String cacheKey = requestName + "|" + key + "|" + jwtToken;
        // defer checks the cache at subscription, so a Flux built before an entry was added still
        // picks up that entry.
        return Flux.defer(() -> {
            String cached = apiCallsCache.get(cacheKey, String.class);
            if (cached != null) {
                return Flux.fromIterable(fromJson(cached, typeReference));
            }
            // The whole answer is collected before it is stored. An error ends the stream before
            // doOnNext runs, so nothing is cached. An empty answer is stored as "[]" and is served
            // from the cache afterwards.
            return supplier.get()
                    .collectList()
                    .doOnNext(items -> apiCallsCache.put(cacheKey, toJson(items)))
                    .flatMapIterable(items -> items);
        });
    }

    public Mono<Map<String, List<TsData>>> getOrFetchTelemetry(String key, String jwtToken,
                                                              Supplier<Mono<Map<String, List<TsData>>>> supplier) {
        String cacheKey = "telemetry|" + key + "|" + jwtToken;
        return Mono.defer(() -> {
            Cache.ValueWrapper cached = apiCallsCache.get(cacheKey);
            if (cached != null) {
                // The stored map object itself is returned, so every hit for this key gets the
                // same map instance.
                return Mono.just((Map<String, List<TsData>>) cached.get());
            }
            return supplier.get()
                    .doOnNext(telemetry -> apiCallsCache.put(cacheKey, telemetry));
        });
    }

    /**
     * Jackson's checked exception is rethrown unchecked, so inside doOnNext it becomes an error
     * signal of the stream.
     */
    private String toJson(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not write platform answer to the cache", e);
        }
    }

    /**
     * Invalid cached JSON becomes an IllegalStateException, which fails the stream on a cache hit.
     */
    private <T> T fromJson(String json, TypeReference<T> typeReference) {
        try {
            return mapper.readValue(json, typeReference);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not read platform answer from the cache", e);
        }
    }
}
