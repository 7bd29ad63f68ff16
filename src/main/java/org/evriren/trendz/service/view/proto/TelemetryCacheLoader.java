/*
 * Serves one view field's values for one item from persisted cached telemetry, loading from TB
 * only what the cache lacks. loadItemFieldValue first gathers compatible caches, from the request
 * context's preloaded cache when it has an entry, else from the cache service. With none, it loads
 * the whole range from TB, preaggregates it by the caching date aggregation, persists it as a new
 * cache and registers it in the context. With some, it merges them, loads just the gaps in the
 * queried range, unites both, persists when anything changed, and maps the points back to field
 * values for the queried range.
 */
package org.evriren.trendz.service.view.proto;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.cache.CachedTelemetry;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.measurement.Measurable;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.service.cache.CachedTelemetryService;
import org.evriren.trendz.service.cache.PreloadedCache;
import org.evriren.trendz.service.cache.TimeRange;
import org.evriren.trendz.service.view.ViewContext;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class TelemetryCacheLoader extends ItemDataLoader {

    private static final Logger log = LoggerFactory.getLogger (TelemetryCacheLoader.class);

    @Autowired
    private CachedTelemetryService cachedTelemetryService;

    @Autowired
    private AggregationServiceImpl aggregationService;

    @Override
    @Measurable(context = "#ctx", type = MeasuredTaskType.ITEM_LOAD_DATA_CACHE,
            viewFieldName = "#viewField.label", viewFieldAggregation = "#viewField.aggregationType", itemName = "#item.name")
    public Flux<FieldValue> loadItemFieldValue(Item item, ViewField viewField, ViewRequest request, WindowedStreamStore windowedStreamStore,
                                               BusinessEntityField entityField, BusinessEntity businessEntity, ViewContext ctx, long methodId) {
        // The range is taken as this field sees it; the same bounds drive the cache lookup, the
        // new cache's extent and the later gap search.
        final long requestStartTs = request.getStartTs(viewField);
        long requestEndTs = request.getEndTs(viewField);

        // The inner Mono yields one whole list per item, which flatMapIterable then flattens into
        // a Flux of single field values.
        return loadCompatibleCaches(item.getId(), requestStartTs,
        requestEndTs, request.getZoneId(), viewField, request.getCachingDateAggregationType(), ctx)
                .flatMap(cachedTelemetries -> {
                    // An empty list means no stored cache is compatible with the range, so the
                    // full range is fetched and a fresh cache is created from it.
                    if (cachedTelemetries.isEmpty()) {
                        return loadDataWithoutCache(item, viewField, request, windowedStreamStore, entityField, businessEntity, ctx, methodId);
                    } else {
                        return loadDataWithCache(cachedTelemetries, item, viewField, request, windowedStreamStore, entityField, businessEntity, ctx, methodId);
                    }
                })
                .flatMapIterable(list -> list);
    }

    /**
     * Prefers caches already held in the context, such as those added by TelemetryCachePreloader
     * or an earlier load in the same request, copying them into a new list. Only otherwise is the
     * range validated against the caching aggregation and the store queried, for this single item.
     */
    private Mono<List<CachedTelemetry>> loadCompatibleCaches(UUID itemId, long startTs, long endTs, ZoneId zoneId, ViewField viewField,
                                                             DateAggregationType cachingDateAggregation, ViewContext ctx) {
        final PreloadedCache preloadedCache = ctx.getPreloadedCache();
        if (preloadedCache.containsCache(viewField, itemId)) {
            List<CachedTelemetry> cache = Lists.newArrayList(preloadedCache.getCache(viewField, itemId));
            return Mono.just(cache);
        }
        cachedTelemetryService.validateNeededTimeRangeOfCache(startTs, endTs, zoneId, cachingDateAggregation);
        return cachedTelemetryService.loadAllCompatibleCachedTelemetry(
                Sets.newHashSet(itemId), startTs,
                endTs, viewField, cachingDateAggregation);
    }


    private Mono<List<FieldValue>> loadDataWithoutCache(Item item, ViewField viewField, ViewRequest viewRequest, WindowedStreamStore windowedStreamStore,
                                                        BusinessEntityField entityField, BusinessEntity businessEntity, ViewContext ctx, long methodId) {
        log.debug("There is no compatible cached telemetries, loading data from TB...");
        // The request is copied so that switching gap filling off affects only this load and not
        // the caller's request.
        ViewRequest modifiedRequest = new ViewRequest(viewRequest);
        modifiedRequest.setFillGap(false);
        // These fields describe the caching date aggregation and are handed to preaggregate so TB
        // data is grouped at the cache's granularity.
        List<ViewField> dateAggregationField = cachedTelemetryService.getCachingDateAggregationFieldList(modifiedRequest.getCachingDateAggregationType());
        return loadDataFromTb(item, viewField, modifiedRequest, windowedStreamStore, entityField, businessEntity, ctx, methodId).collectList()
        .map(loadedData -> aggregationService.preaggregate(loadedData, viewField, modifiedRequest,
                modifiedRequest.getCachingDateAggregationType(), dateAggregationField, entityField, ctx)
        )
        .flatMap(loadedData -> {
            // The new cache spans the original request's range for this field and is scoped to the
            // context's tenant.
            CachedTelemetry cachedTelemetry = cachedTelemetryService.createNewCachedTelemetry(loadedData,
                    item.getId(), viewRequest.getStartTs(viewField),
                    viewRequest.getEndTs(viewField), modifiedRequest.getCachingDateAggregationType(),
                    viewField, ctx.getTenantId().getId());
            // The persisted id is set on the object before it is registered in the context, so
            // later lookups in the same request get it with its id; the emitted value is the
            // aggregated data, not the entity.
            return cachedTelemetryService.persistTelemetry(cachedTelemetry)
                    .doOnNext(cachedTelemetry::setId)
                    .doOnNext(uuid -> ctx.getPreloadedCache().addCache(viewField, item.getId(), cachedTelemetry))
                    .map(uuid -> loadedData);
        });
    }



    private Mono<List<FieldValue>> loadDataWithCache(List<CachedTelemetry> cachedTelemetries, Item item, ViewField viewField, ViewRequest viewRequest, WindowedStreamStore windowedStreamStore,
                                                     BusinessEntityField entityField, BusinessEntity businessEntity, ViewContext ctx, long methodId) {
        final long queriedStartTs = viewRequest.getStartTs(viewField);
        final long queriedEndTs = viewRequest.getEndTs(viewField);

        cachedTelemetryService.verifyDuplicatedPoints(cachedTelemetries);
        final CachedTelemetry resultCachedTelemetry = cachedTelemetryService.mergeCachedTelemetries(cachedTelemetries);
        // Gaps come from the unmerged list; when it is empty the caches already cover the range
        // and loadDataForGaps returns an empty list without any TB load.
        List<TimeRange> gapsTimeRangeList = cachedTelemetryService.findGapsBetweenCaches(cachedTelemetries, queriedStartTs, queriedEndTs);
        // Starting from a placeholder and using flatMap defers the gap loading until subscription
        // instead of starting it while the chain is built.
        return Mono.just(new Object())
                .flatMap(o -> loadDataForGaps(gapsTimeRangeList, item, viewField, viewRequest, windowedStreamStore,
                entityField, businessEntity, ctx, methodId)
        )
        .map(loadedDataForGaps -> cachedTelemetryService.uniteMergedCacheAndGapData(resultCachedTelemetry, loadedDataForGaps))
        .flatMap(mergedCache -> {
            // Storage is rewritten only when several caches were merged or gap data was added.
            // Example: one cache and no gaps gives false, so nothing is persisted and the existing
            // row is reused.
            boolean areChangesNeeded = cachedTelemetries.size() > 1 || !gapsTimeRangeList.isEmpty();
                    if (areChangesNeeded) {
                        // The stored range is widened to include the query, so the ranges just
                        // filled from TB count as covered afterwards.
                        mergedCache.setStartTs(Math.min(queriedStartTs, mergedCache.getStartTs()));
                        mergedCache.setEndTs(Math.max(queriedEndTs, mergedCache.getEndTs()));

                        // The persist call also removes the source caches; the id it returns is
                        // set on the merged cache.
                        return Mono.just(new Object())
                                .flatMap(o -> cachedTelemetryService.persistCacheAndRemoveOthers(mergedCache, cachedTelemetries))
                                .doOnNext(mergedCache::setId)
                                .map(uuid -> mergedCache);
                    } else {
                        // With a single source cache the merged object takes that cache's id, so
                        // the context entry still points at the stored row.
                        mergedCache.setId(cachedTelemetries.iterator().next().getId());
                        return Mono.just(mergedCache);
                    }
                })
                .doOnNext(mergedCache -> {
                    // Resetting before adding leaves the context with only the merged cache, not
                    // the partial caches it replaced.
                    ctx.getPreloadedCache().resetCache(viewField, item.getId());
                    ctx.getPreloadedCache().addCache(viewField, item.getId(), mergedCache);
                })
                .map(CachedTelemetry::getPoints)
                .map(allPoints -> cachedTelemetryService.mapToFieldValues(item, queriedStartTs, queriedEndTs, allPoints, resultCachedTelemetry.getFieldType()));
    }



    /**
     * Gaps are loaded concurrently through flatMap, so their results may arrive in any order
     * before being flattened into one list.
     */
    private Mono<List<FieldValue>> loadDataForGaps(List<TimeRange> gapsTimeRangeList, Item item, ViewField viewField, ViewRequest viewRequest, WindowedStreamStore windowedStreamStore,
                                                   BusinessEntityField entityField, BusinessEntity businessEntity, ViewContext ctx, long methodId) {
        return Flux.fromIterable(gapsTimeRangeList)
                .flatMap(timeRange -> loadDataByRequestAndGivenTimeRange(timeRange, item, viewField, viewRequest, windowedStreamStore, entityField, businessEntity, ctx, methodId))
                .flatMapIterable(i -> i)
                .collectList();
    }

    /**
     * Treats one gap as its own request: the copy takes the gap's bounds, gap filling is off, and
     * the loaded data is preaggregated at the caching granularity.
     */
    private Mono<List<FieldValue>> loadDataByRequestAndGivenTimeRange(TimeRange timeRange,  Item item, ViewField viewField, ViewRequest viewRequest, WindowedStreamStore windowedStreamStore,
                                                                      BusinessEntityField entityField, BusinessEntity businessEntity, ViewContext ctx, long methodId) {
        ViewRequest modifiedRequest = new ViewRequest(viewRequest);
        modifiedRequest.setStartTs(timeRange.getStartTs());
        modifiedRequest.setEndTs(timeRange.getEndTs());
        modifiedRequest.setFillGap(false);

        // the gap range replaces the field's local time range, so it is cleared on a deep copy
        ViewField viewFieldCopy;
        // Without a local time range the field is used unchanged; a copy is made only when there
        // is something to clear, so the caller's field is never modified.
        if (viewField.getLocalTimeRange() == null) {
            viewFieldCopy = viewField;
        } else {
            try {
                ObjectMapper mapper = new ObjectMapper();
                // A Jackson JSON round trip serves as the deep copy; any failure in it surfaces as
                // TrendzInternalException.
                viewFieldCopy = mapper.readValue(mapper.writeValueAsString(viewField), ViewField.class);
            } catch (Exception e) {
                throw new TrendzInternalException("Can not make copy of view field");
            }
            viewFieldCopy.setLocalTimeRange(null);
        }
        List<ViewField> dateAggregationField = cachedTelemetryService.getCachingDateAggregationFieldList(viewRequest.getCachingDateAggregationType());
        return loadDataFromTb(item, viewFieldCopy, modifiedRequest, windowedStreamStore, entityField, businessEntity, ctx, methodId)
                .collectList()
                .map(loadedData -> aggregationService.preaggregate(loadedData, viewField, modifiedRequest,
                        modifiedRequest.getCachingDateAggregationType(), dateAggregationField, entityField, ctx)
                )
                .map(aggregatedData -> {
                    // When the aggregated data's field type comes out BLANK the gap contributes no
                    // points at all.
                    FieldType fieldType = cachedTelemetryService.getFieldTypeOfData(aggregatedData);
                    return fieldType == FieldType.BLANK ? new ArrayList<>() : aggregatedData;
                });
    }
}
