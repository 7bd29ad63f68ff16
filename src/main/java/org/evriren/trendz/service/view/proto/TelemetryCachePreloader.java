/*
 * Fills the request context's preloaded cache for many items in one batch, so the per-item loader
 * can find their caches there instead of querying the store item by item. It acts only when the
 * request asks for persisted cached telemetry and the loader reports that the field can use it;
 * otherwise the items are passed through unchanged.
 */
package org.evriren.trendz.service.view.proto;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.cache.CachedTelemetry;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.service.cache.CachedTelemetryService;
import org.evriren.trendz.service.view.ViewContext;

import reactor.core.publisher.Mono;

@Service
public class TelemetryCachePreloader {

    private static final Logger log = LoggerFactory.getLogger(TelemetryCachePreloader.class);

    @Autowired
    private CachedTelemetryService cachedTelemetryService;

    @Autowired
    private ItemDataLoader itemDataLoader;

    public Mono<Set<Item>> preloadCache(Set<Item> collectedItems, ViewRequest request, ViewField viewField,
                                        BusinessEntityField entityField, ViewContext ctx) {
        if (request.isUsePersistedCacheTelemetry() && itemDataLoader.isPossibleToUseTelemetryCache(request, viewField, entityField)) {
            // Items already present in the preloaded cache are left out of the query, though the
            // emitted set is still every collected item.
            Set<UUID> itemIds = collectedItems.stream()
                    .map(Item::getId)
                    .filter(id -> !ctx.getPreloadedCache().containsCache(viewField, id))
                    .collect(Collectors.toSet());

            long startTs = request.getStartTs(viewField);
            long endTs = request.getEndTs(viewField);
            // The range is validated before the batch load, just as in the single-item path of
            // TelemetryCacheLoader.
            cachedTelemetryService.validateNeededTimeRangeOfCache(startTs, endTs, request.getZoneId(), request.getCachingDateAggregationType());
            return cachedTelemetryService.loadAllCompatibleCachedTelemetry(itemIds, startTs, endTs, viewField, request.getCachingDateAggregationType())
                    .map(cachedTelemetryList -> {
                        // Each cache is registered under its own item id, so an item with several
                        // compatible caches gets all of them and an item with none gets no entry
                        // here.
                        for (CachedTelemetry cache : cachedTelemetryList) {
                            ctx.getPreloadedCache().addCache(viewField, cache.getItemId(), cache);
                        }
                        return collectedItems;
                    });
        }
        return Mono.just(collectedItems);
    }
}
