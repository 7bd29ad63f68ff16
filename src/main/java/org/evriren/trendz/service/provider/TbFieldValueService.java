/*
 * Loads view field values for an item, either attributes or telemetry fetched through the REST
 * data source, and turns their raw strings into typed FieldValue objects. loadAttribute uses the
 * value already held in the item's attribute map and calls the data source only when that value is
 * missing. loadTelemetry either serves values from the per-field stream store kept in the
 * ViewContext or reads them from the provider one time partition at a time. Loader calls for the
 * same item and aggregation wait on a CountDownLatch from that store, which each path counts down
 * once its data is in place. Provider results can also feed the stream store and the context's
 * list of non-aggregated values. They are then limited to the timestamps allowed by the group keys
 * and can be re-aligned into state windows.
 */
package org.evriren.trendz.service.provider;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.TbBusinessEntityQuery;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldQueryType;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.entity.field.TbBusinessEntityFieldQuery;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.service.script.state.State;
import org.evriren.trendz.service.view.ViewContext;
import org.evriren.trendz.service.view.proto.FilterService;
import org.evriren.trendz.service.view.proto.StreamTelemetryStore;
import org.evriren.trendz.service.view.proto.StreamTelemetryStoreKey;
import org.evriren.trendz.service.view.proto.ViewRequest;
import org.evriren.trendz.service.view.proto.WindowedStreamStore;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

@Service
public class TbFieldValueService {

    private static final Logger log = LoggerFactory.getLogger(TbFieldValueService.class);

    /**
     * REST client behind every remote attribute, telemetry and latest-telemetry call in this
     * class.
     */
    @Autowired
    private TbRestDataSource tbClient;

    @Autowired
    private FilterService filterService;

    /**
     * Splits a query time range into TelemetryPartitionQuery windows, each with its own interval
     * and aggregation.
     */
    @Autowired
    private PartitionBuilder partitionBuilder;

    /**
     * Returns exactly one value. It is the cached attribute when the item carries it under the
     * query key, otherwise the remote value. A BLANK FieldValue is returned when the remote call
     * emits nothing. The scope is only used for the remote call.
     */
    public Flux<FieldValue> loadAttribute(ViewContext ctx, Item item, ViewField viewField, BusinessEntityField entityField,
                                          BusinessEntity businessEntity, String jwtToken) {
        TbBusinessEntityQuery query = (TbBusinessEntityQuery) businessEntity.getQuery();
        String entityType = query.getEntityType().name();
        TbBusinessEntityFieldQuery attrQuery = (TbBusinessEntityFieldQuery) entityField.getQuery();
        String scope = attrQuery.getScope();
        String key = attrQuery.getKey();
        // Item attributes are looked up by key alone, so a cached value wins whatever scope the
        // field query asks for.
        if (MapUtils.isNotEmpty(item.getAttributes())) {
            String attrValue = item.getAttributes().get(key);
            if (attrValue != null) {
                return Flux.just(mapAttr(item, entityField, viewField, attrValue));
            }
        }
        // The remote value is turned into a string so that it goes through the same conversion in
        // mapAttr as a cached attribute.
        return tbClient.loadAttribute(ctx, entityType, item.getId(), scope, key, jwtToken)
                .map(d -> mapAttr(item, entityField, viewField, d.getValue().toString()))
                .defaultIfEmpty(new FieldValue(item, FieldType.BLANK, null));
    }

    /**
     * Emits the telemetry values for one item and view field. A BLANK FieldValue is emitted when
     * nothing is left after loading, group filtering and state splitting.
     */
    public Flux<FieldValue> loadTelemetry(Item item,
                                          ViewField viewField,
                                          ViewRequest viewRequest,
                                          BusinessEntityField entityField,
                                          BusinessEntity businessEntity,
                                          WindowedStreamStore windowedStore,
                                          ViewContext ctx) {
        TbBusinessEntityQuery query = (TbBusinessEntityQuery) businessEntity.getQuery();
        String entityType = query.getEntityType().name();
        TbBusinessEntityFieldQuery fieldQuery = (TbBusinessEntityFieldQuery) entityField.getQuery();
        String key = fieldQuery.getKey();

        // The range is worked out per view field, so fields with their own local time range query
        // different windows.
        long queryStartTs = viewRequest.getStartTs(viewField);
        long queryEndTs = viewRequest.getEndTs(viewField);

        // A null set means no group restriction. With stream processing, it holds only the
        // timestamps at which every group-key field has one of its allowed values.
        Set<Long> allowedTs = viewRequest.isStreamProcessingEnabled() ? getTimestampsForGroup(item, viewField, viewRequest, windowedStore, ctx): null;

        if (viewRequest.isStreamProcessingEnabled() && entityField.getQuery().getQueryType() == FieldQueryType.TELEMETRY) {
            // The latch is keyed by item and aggregation type, so parallel requests for the same
            // data wait for the first loader instead of querying again.
            Optional<CountDownLatch> lock = ctx.getStreamStore(entityField.getId()).getLoadLock(item, viewField.getAggregationType());
            if (lock.isPresent()) {
                try {
                    log.trace("Awaiting loading stream data for {} {} {}", item.getName(), viewField.getLabel(), viewField.getAggregationType().name());
                    // Blocks until another loader counts the latch down. If the wait is
                    // interrupted, the trace is printed and loading goes on without waiting.
                    lock.get().await();
                    log.trace("Proceed with stream data for {} {} {}", item.getName(), viewField.getLabel(), viewField.getAggregationType().name());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                log.trace("initial load stream data for {} {} {}", item.getName(), viewField.getLabel(), viewField.getAggregationType().name());
            }

            // This counts the latch down before serving from the store, so the other callers
            // waiting on it can go on as soon as the stored data is known to exist.
            if (hasValuesInStore(ctx, entityField, item, viewField, viewRequest)) {
                ctx.getStreamStore(entityField.getId()).getLoadLock(item, viewField.getAggregationType()).get().countDown();
                // Persisted-cache requests use the caching date aggregation, and all others use
                // the request's minimal one. The same rule is applied in readFromProvider.
                DateAggregationType usedDateAggregation = viewRequest.isUsePersistedCacheTelemetry() ? viewRequest.getCachingDateAggregationType() : viewRequest.getMinimalDateAggregation();
                ZoneId requestZoneId = viewRequest.getZoneId();
                // Here the partitions only serve as time windows: readFromStore keeps the stored
                // values whose timestamps fall inside each partition's inclusive bounds.
                List<TelemetryPartitionQuery> partitions = partitionBuilder.buildPartitionQueries(queryStartTs, queryEndTs + 1, viewField.getAggregationType(), usedDateAggregation, requestZoneId, true);
                return Flux.fromIterable(partitions)
                        .flatMap(partition -> readFromStore(ctx, viewRequest, entityField, item, allowedTs, viewField, partition))
                        .map(fv -> {
                            // When item telemetry is cached, COUNT values are replaced by a
                            // numeric 1 at the same timestamp, so that a count adds up one per
                            // sample.
                            if (viewRequest.isCacheItemTelemetry() && viewField.getAggregationType() == FieldAggregation.COUNT) {
                                return new FieldValue(item, FieldType.NUMERIC, 1, fv.getTs());
                            }
                            return fv;
                        })
                        .defaultIfEmpty(new FieldValue(item, FieldType.BLANK, null));
            }
        }

        // Provider path, used when stream processing is off, the query is not TELEMETRY, or the
        // store holds nothing for this item and range.
        return readFromProvider(viewField, item, viewRequest, ctx, entityType, key, entityField, queryStartTs, queryEndTs)
                .doOnNext(fv -> {
                    // Aggregated telemetry is stored under item, aggregation and query range.
                    // hasValuesInStore and readFromStore look it up under that same key on later
                    // calls.
                    if (viewRequest.isStreamProcessingEnabled() && entityField.getQuery().getQueryType() == FieldQueryType.TELEMETRY && viewField.getAggregationType() != FieldAggregation.NONE) {
                        StreamTelemetryStoreKey storeKey = new StreamTelemetryStoreKey(item.getId(), viewField.getAggregationType(), queryStartTs, queryEndTs);
                        ctx.getStreamStore(entityField.getId()).add(businessEntity, storeKey, fv);
                    } else if (entityField.getQuery().getQueryType() == FieldQueryType.TELEMETRY && !viewField.isForStateCondition() && viewField.getAggregationType() == FieldAggregation.NONE) {
                        if (filterService.matchFieldValue(fv, viewField, viewRequest)) {
                            ctx.addNoneAgrValue(viewField.getId(), fv);
                        }
                    }
                })
                .map(fv -> {
                    if (viewRequest.isCacheItemTelemetry() && viewField.getAggregationType() == FieldAggregation.COUNT) {
                        return new FieldValue(item, FieldType.NUMERIC, 1, fv.getTs());
                    }
                    return fv;
                })
                .filter(fv -> allowedTs == null || allowedTs.contains(fv.getTs()))
                .collectList()
                .doFinally(r -> ctx.getStreamStore(entityField.getId()).getLoadLock(item, viewField.getAggregationType()).ifPresent(l -> {
                    log.trace("Release lock {} {} {}", item.getName(), viewField.getLabel(), viewField.getAggregationType().name());
                    l.countDown();
                }))
                .map(l -> {
                    // Non-aggregated telemetry was already collected on the context, so an empty
                    // list is passed on and the final defaultIfEmpty emits a BLANK value.
                    if (entityField.getQuery().getQueryType() == FieldQueryType.TELEMETRY && !viewField.isForStateCondition() && viewField.getAggregationType() == FieldAggregation.NONE) {
                        return new ArrayList<FieldValue>();
                    }
                    return l;
                })
                .map(l -> splitRangeByStates(l, viewRequest, ctx, viewField, windowedStore))
                .flatMapIterable(r -> r)
                .defaultIfEmpty(new FieldValue(item, FieldType.BLANK, null));
    }

    /**
     * Emits the raw or partition-aggregated values for the range. When item telemetry caching is
     * enabled, the field has no local time range and the aggregation is not LATEST, the result is
     * reused from the item's saved telemetry or saved into it, keyed by start, end and key.
     */
    private Flux<FieldValue> readFromProvider(ViewField viewField, Item item, ViewRequest viewRequest, ViewContext ctx, String entityType, String key, BusinessEntityField entityField, long queryStartTs, long queryEndTs) {
        if (viewRequest.isCacheItemTelemetry() && viewField.getLocalTimeRange() == null && viewField.getAggregationType() != FieldAggregation.LATEST) {
            Collection<FieldValue> savedItemTelemetry = item.getSavedItemTelemetry(queryStartTs, queryEndTs, key);
            if (savedItemTelemetry != null) {
                return Flux.fromIterable(savedItemTelemetry);
            }
        }

        DateAggregationType usedDateAggregation = viewRequest.isUsePersistedCacheTelemetry() ? viewRequest.getCachingDateAggregationType() : viewRequest.getMinimalDateAggregation();
        // Raw data is requested whenever values are later aggregated locally, by stream processing
        // or from the item cache.
        boolean loadRawData = viewRequest.isStreamProcessingEnabled() || viewRequest.isCacheItemTelemetry();
        ZoneId requestZoneId = viewRequest.getZoneId();
        List<TelemetryPartitionQuery> partitions = partitionBuilder.buildPartitionQueries(queryStartTs, queryEndTs + 1, viewField.getAggregationType(), usedDateAggregation, requestZoneId, loadRawData);
        // The partitions are fetched concurrently on the parallel scheduler and merged back with
        // sequential(). Values from different partitions can therefore arrive in any order, and
        // splitRangeByStates sorts them.
        return Flux.fromIterable(partitions)
                .parallel()
                .runOn(Schedulers.parallel())
                .flatMap(partition -> {
                    // Start time of this partition's request. The elapsed time is added to the
                    // per-field query time stats for each response map.
                    long start = System.currentTimeMillis();

                    // LATEST ignores the partition bounds, so one latest-telemetry request is made
                    // for each partition.
                    if (viewField.getAggregationType() == FieldAggregation.LATEST) {
                        return tbClient.loadLatestTelemetry(ctx, entityType, item.getId(), key, ctx.getJwtToken())
                                .doOnNext(i -> ctx.getStats().getFieldQueryTime().computeIfAbsent(viewField, k -> new AtomicLong()).addAndGet(System.currentTimeMillis() - start))
                                .doOnNext(i -> ctx.getStats().getFieldQueryCount().computeIfAbsent(viewField, k -> new AtomicLong()).incrementAndGet());
                    }

                    // Each partition request asks for at most 100000 data points.
                    return tbClient.loadTelemetry(ctx, entityType, item.getId(), key, partition.getStartTs(), partition.getEndTs(), partition.getInterval(), partition.getAgg(), 100000, ctx.getJwtToken())
                            .doOnNext(i -> ctx.getStats().getFieldQueryTime().computeIfAbsent(viewField, k -> new AtomicLong()).addAndGet(System.currentTimeMillis() - start))
                            .doOnNext(i -> ctx.getStats().getFieldQueryCount().computeIfAbsent(viewField, k -> new AtomicLong()).incrementAndGet());
                })
                .filter(map -> map.containsKey(key))
                .sequential()
                .flatMapIterable(map -> map.get(key))
                .map(kv -> mapWithTs(item, entityField, viewField, kv.getValue(), kv.getTs(), viewRequest))
                .collectList()
                .doOnNext(list -> {
                    // The fully collected list is saved, so the next call for the same range and
                    // key returns it without touching the provider.
                    if (viewRequest.isCacheItemTelemetry() && viewField.getLocalTimeRange() == null && viewField.getAggregationType() != FieldAggregation.LATEST) {
                        item.saveItemTelemetry(queryStartTs, queryEndTs, key, list);
                    }
                })
                .flatMapIterable(l -> l);
    }

    /**
     * When states are split, only values that fall inside a state are kept, and each state's
     * values are shifted onto a common time origin. Example with one state [1000, 5000] and values
     * at 500, 1500, 3000 and 6000: the first step moves the iterator from the placeholder state
     * (-1, -1) onto the real state, 500 is before its start and is dropped, 1500 becomes
     * 946684800000, 3000 becomes 946684801500, and 6000 is past the end with no next state, so it
     * is dropped.
     */
    private List<FieldValue> splitRangeByStates(List<FieldValue> values, ViewRequest request, ViewContext ctx, ViewField viewField, WindowedStreamStore streamStore) {
        // The values are left untouched for state fields, for fields used in state conditions, for
        // empty input, or when no states were computed.
        if (request.isSplitStates() && !viewField.isStateField() && !viewField.isForStateCondition() && !values.isEmpty() && !ctx.getComputedStates().isEmpty()) {
            List<State> states = streamStore.getCurrentStates();
            if (CollectionUtils.isEmpty(states)) {
                // Without current states from the windowed store, the states are gathered from the
                // context for every item found in the values.
                Set<Item> items = values.stream()
                        .map(FieldValue::getItems)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toSet());
                states = items.stream()
                        .map(i -> ctx.getStatesByItem().get(i.getId()))
                        .filter(Objects::nonNull)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
            }

            // The longest state duration is computed only to be logged, once in minutes and once
            // in hours.
            long maxDuration = states.stream().mapToLong(s -> s.getEndTs() - s.getStartTs()).max().orElse(0L);
            log.info("max duration = {} {}", TimeUnit.MILLISECONDS.toMinutes(maxDuration), TimeUnit.MILLISECONDS.toHours(maxDuration));

            values.sort(Comparator.comparingLong(FieldValue::getTs));

            boolean isInState = false;
            long tsDelta = Long.MIN_VALUE;
            List<FieldValue> filtered = Lists.newArrayList();

            // The state iterator only moves forward, so the states have to be in start order. A
            // value earlier than the current state's start is dropped and is never checked against
            // an earlier state.
            Iterator<State> stateIterator = states.iterator();
            // Placeholder state with bounds (-1, -1). Any non-negative timestamp lies after it,
            // which makes the first loop step advance to the first real state.
            State state = new State(null, -1, -1);
            for (FieldValue value : values) {
                boolean skipField = false;
                while (!skipField && stateIterator.hasNext() && (value.getTs() < state.getStartTs() || value.getTs() > state.getEndTs())) {
                    if (value.getTs() < state.getStartTs()) {
                        skipField = true;
                    } else {
                        state = stateIterator.next();
                        // The offset is reset for each new state, so the first value of every
                        // state gets its own shift.
                        tsDelta = Long.MIN_VALUE;
                    }
                }
                // Reached with no state left, or when the value lies before the current state's
                // start.
                if (skipField || value.getTs() < state.getStartTs() || value.getTs() > state.getEndTs()) {
                    continue;
                }
                isInState = true;
                // values of each state are shifted so that the state starts at 2000-01-01T00:00:00Z
                if (tsDelta == Long.MIN_VALUE) {
                    // The anchor is the first value seen inside the state, not the state's own
                    // start timestamp.
                    tsDelta = value.getTs() - 946684800000L;
                }
                // The shift goes on a copy, since the same instances may sit in the item's saved
                // telemetry and the stream store.
                FieldValue shifted = new FieldValue(value);
                shifted.setTs(value.getTs() - tsDelta);
                filtered.add(shifted);
            }

            return filtered;
        }
        return values;
    }

    /**
     * True when the store holds a non-empty list for this item and range, either under the field's
     * aggregation or under UNIQ. readFromStore uses the same lookup order.
     */
    private boolean hasValuesInStore(ViewContext ctx, BusinessEntityField entityField, Item item, ViewField viewField, ViewRequest viewRequest) {
        StreamTelemetryStoreKey storeKey = new StreamTelemetryStoreKey(item.getId(), viewField.getAggregationType(), viewRequest.getStartTs(viewField), viewRequest.getEndTs(viewField));
        StreamTelemetryStore streamStore = ctx.getStreamStore(entityField.getId());
        List<FieldValue> values = streamStore.get(storeKey);
        if (CollectionUtils.isNotEmpty(values)) {
            return true;
        }
        StreamTelemetryStoreKey uniqueStoreKey = new StreamTelemetryStoreKey(item.getId(), FieldAggregation.UNIQ, viewRequest.getStartTs(viewField), viewRequest.getEndTs(viewField));
        List<FieldValue> uniqValueFields = streamStore.get(uniqueStoreKey);
        return CollectionUtils.isNotEmpty(uniqValueFields);
    }

    /**
     * Values under the field's own aggregation take precedence. UNIQ values are used only when the
     * former list is null or empty. Both lists are cut to the partition's inclusive bounds and to
     * the allowed group timestamps.
     */
    private Flux<FieldValue> readFromStore(ViewContext ctx, ViewRequest viewRequest, BusinessEntityField entityField, Item item, Set<Long> allowedTs, ViewField viewField, TelemetryPartitionQuery partition) {
        StreamTelemetryStore streamStore = ctx.getStreamStore(entityField.getId());
        StreamTelemetryStoreKey storeKey = new StreamTelemetryStoreKey(item.getId(), viewField.getAggregationType(), viewRequest.getStartTs(viewField), viewRequest.getEndTs(viewField));
        List<FieldValue> itemValues = streamStore.get(storeKey);
        if (CollectionUtils.isNotEmpty(itemValues)) {
            return Flux.fromIterable(itemValues)
                    .filter(fv -> fv.getTs() >= partition.getStartTs() && fv.getTs() <= partition.getEndTs())
                    .filter(fv -> allowedTs == null || allowedTs.contains(fv.getTs()));
        }
        StreamTelemetryStoreKey uniqueStoreKey = new StreamTelemetryStoreKey(item.getId(), FieldAggregation.UNIQ, viewRequest.getStartTs(viewField), viewRequest.getEndTs(viewField));
        List<FieldValue> uniqueValueFields = streamStore.get(uniqueStoreKey);
        if (CollectionUtils.isNotEmpty(uniqueValueFields)) {
            return Flux.fromIterable(uniqueValueFields)
                    .filter(fv -> fv.getTs() >= partition.getStartTs() && fv.getTs() <= partition.getEndTs())
                    .filter(fv -> allowedTs == null || allowedTs.contains(fv.getTs()));
        }
        return Flux.empty();
    }

    /**
     * For each group key, a mapping from a view field to one value or a set of values, this
     * collects the timestamps at which that field's stored value is allowed. The sets from all
     * group keys are intersected. Example: {1, 2, 3} and {2, 3, 4} give {2, 3}. The result is null
     * when there are no group keys.
     */
    private Set<Long> getTimestampsForGroup(Item item, ViewField viewField, ViewRequest viewRequest, WindowedStreamStore windowedStore, ViewContext ctx) {
        Set<Long> allowedTs = null;
        for (Map.Entry<ViewField, Object> entry : windowedStore.getGroupKeys().entrySet()) {
            Set<Long> timestamps = new HashSet<>();
            StreamTelemetryStore streamStore = ctx.getStreamStore(entry.getKey().getEntityFieldId());
            // A single group value is wrapped in a set, so both forms are checked with contains.
            Set<Object> allowedValues = entry.getValue() instanceof Set ? (Set) entry.getValue() : Sets.newHashSet(entry.getValue());
            // The lookup key uses the aggregation of the field being loaded, not that of the group
            // field.
            StreamTelemetryStoreKey storeKey = new StreamTelemetryStoreKey(item.getId(), viewField.getAggregationType(), viewRequest.getStartTs(viewField), viewRequest.getEndTs(viewField));
            if (streamStore.get(storeKey) != null) {
                List<FieldValue> itemValues = streamStore.get(storeKey);
                if (CollectionUtils.isNotEmpty(itemValues)) {
                    timestamps = itemValues.stream()
                            .filter(fv -> allowedValues.contains(fv.getInnerValue()))
                            .map(FieldValue::getTs)
                            .collect(Collectors.toSet());
                }
            } else {
                // When that key has no list, every list in the group field's store is scanned. A
                // present but empty list instead gives an empty set, which empties the whole
                // intersection.
                timestamps = streamStore.getAllValues().stream()
                        .flatMap(Collection::stream)
                        .filter(fv -> allowedValues.contains(fv.getInnerValue()))
                        .map(FieldValue::getTs)
                        .collect(Collectors.toSet());
            }
            if (allowedTs == null) {
                allowedTs = timestamps;
            } else {
                // Guava's Sets.intersection returns an unmodifiable view over both sets rather
                // than a copy.
                allowedTs = Sets.intersection(allowedTs, timestamps);
            }
        }
        return allowedTs;
    }

    /**
     * Converts an attribute string. A non-blank value under COUNT becomes 1. NUMERIC and DATE
     * values are parsed as doubles, and unparsable text gives a null value of that type, so "12.5"
     * gives 12.5 and "abc" gives null. BOOLEAN is true only for "true", in any case. Any other
     * field type throws.
     */
    private FieldValue mapAttr(Item item, BusinessEntityField entityField, ViewField viewField, String strValue) {
        if (viewField.getAggregationType() == FieldAggregation.COUNT && StringUtils.isNotBlank(strValue)) {
            return new FieldValue(item, FieldType.NUMERIC, 1);
        }
        switch (entityField.getType()) {
            case NUMERIC:
                if (NumberUtils.isParsable(strValue)) {
                    return new FieldValue(item, FieldType.NUMERIC, Double.parseDouble(strValue));
                } else {
                    return new FieldValue(item, FieldType.NUMERIC, null);
                }
            case DATE:
                if (NumberUtils.isParsable(strValue)) {
                    return new FieldValue(item, FieldType.DATE, Double.parseDouble(strValue));
                } else {
                    return new FieldValue(item, FieldType.DATE, null);
                }
            case STRING:
                return new FieldValue(item, FieldType.STRING, strValue);
            case BOOLEAN:
                return new FieldValue(item, FieldType.BOOLEAN, Boolean.parseBoolean(strValue));
            default:
                throw new IllegalStateException("Unsupported filed type: " + entityField.getType());
        }
    }

    /**
     * Converts one telemetry point and keeps its timestamp. This is the same mapping as mapAttr,
     * except that an unsupported type returns null instead of throwing.
     */
    private FieldValue mapWithTs(Item item, BusinessEntityField entityField, ViewField viewField, String strValue, long ts, ViewRequest viewRequest) {
        if (viewRequest.isStreamProcessingEnabled() && entityField.getQuery().getQueryType() == FieldQueryType.TELEMETRY && viewField.getAggregationType() == FieldAggregation.COUNT) {
            return new FieldValue(item, FieldType.NUMERIC, 1, ts);
        }
        // Without stream processing, a COUNT value is taken to be a count already aggregated by
        // the provider, and it is kept when it is numeric. A non-numeric value counts as 1.
        if (viewField.getAggregationType() == FieldAggregation.COUNT) {
            if (NumberUtils.isParsable(strValue)) {
                return new FieldValue(item, FieldType.NUMERIC, Double.parseDouble(strValue), ts);
            }
            return new FieldValue(item, FieldType.NUMERIC, 1, ts);
        }
        switch (entityField.getType()) {
            case NUMERIC:
                // A blank string yields a NUMERIC value of null.
                if (StringUtils.isBlank(strValue)) {
                    return new FieldValue(item, FieldType.NUMERIC, null, ts);
                }
                if (NumberUtils.isParsable(strValue)) {
                    return new FieldValue(item, FieldType.NUMERIC, Double.parseDouble(strValue), ts);
                } else {
                    // Double.parseDouble accepts forms that NumberUtils.isParsable rejects, such
                    // as scientific notation ("1e3" gives 1000.0). Anything else gives a null
                    // value.
                    try {
                        double numericValue = Double.parseDouble(strValue);
                        return new FieldValue(item, FieldType.NUMERIC, numericValue, ts);
                    } catch (NumberFormatException ex) {
                        return new FieldValue(item, FieldType.NUMERIC, null, ts);
                    }
                }
            case DATE:
                if (NumberUtils.isParsable(strValue)) {
                    return new FieldValue(item, FieldType.DATE, Double.parseDouble(strValue), ts);
                } else {
                    return new FieldValue(item, FieldType.DATE, null, ts);
                }
            case STRING:
                return new FieldValue(item, FieldType.STRING, strValue, ts);
            case BOOLEAN:
                return new FieldValue(item, FieldType.BOOLEAN, Boolean.parseBoolean(strValue), ts);
            default:
                return null;
        }
    }

}
