/*
 * Turns the alarms of one item into field values for a view field that uses UNIQ or COUNT
 * aggregation. When stream processing is on and the aggregation is COUNT, processField first waits
 * on the item's load latch and tries to answer from the entity's stream store. Otherwise it
 * fetches alarms over REST and parses the JSON "data" array into TbAlarmData. It then maps the
 * selected AlarmField to a value stamped with the alarm start time and caches each raw value in
 * the stream store. Values are kept only at timestamps allowed by the windowed store's group keys,
 * and COUNT turns each into the number 1. Collecting the REST result counts the latch down, which
 * lets threads blocked in loadFromStore read what was cached.
 */
package org.evriren.trendz.service.alarmfield;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.alarm.AlarmSeverity;
import org.evriren.server.common.data.alarm.AlarmStatus;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.BusinessEntityType;
import org.evriren.trendz.domain.definition.entity.TbBusinessEntityQuery;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.measurement.Measurable;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.service.provider.TbRestDataSource;
import org.evriren.trendz.service.view.ViewContext;
import org.evriren.trendz.service.view.proto.StreamTelemetryStore;
import org.evriren.trendz.service.view.proto.StreamTelemetryStoreKey;
import org.evriren.trendz.service.view.proto.ViewRequest;
import org.evriren.trendz.service.view.proto.WindowedStreamStore;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class AlarmFieldProcessor {

    private static final Logger log = LoggerFactory.getLogger(AlarmFieldProcessor.class);
    /**
     * Used only to read the alarm response text into a JSON tree.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Any aggregation outside this set makes processField throw, including a null aggregation, for
     * which the HashSet lookup returns false.
     */
    private static final Set<FieldAggregation> PERMITTED_FIELD_AGGREGATIONS =
            Sets.newHashSet(FieldAggregation.UNIQ, FieldAggregation.COUNT);

    /**
     * Source of the alarm query issued in loadRawAlarmData.
     */
    @Autowired
    private TbRestDataSource dataSource;

    /**
     * Returns the alarm-derived values of one item for one view field, as a Flux of at least one
     * element. A cache hit returns the stored list directly. The REST path gives either the
     * converted values or a single BLANK value when none remain after filtering.
     */
    @Measurable(
            context = "#ctx",
            type = MeasuredTaskType.ALARM_FIELD_PROCESSING,
            viewFieldName = "#viewField.label",
            viewFieldAggregation = "#viewField.aggregationType",
            itemName = "#item.name"
    )
    public Flux<FieldValue> processField(Item item,
                                         ViewField viewField,
                                         ViewRequest viewRequest,
                                         WindowedStreamStore windowedStore,
                                         ViewContext ctx) {
        log.trace("Alarm field processing is started...");

        // The check runs before any store or REST access, so an unsupported aggregation fails
        // synchronously rather than as a Flux error.
        if (!PERMITTED_FIELD_AGGREGATIONS.contains(viewField.getAggregationType())) {
            throw new IllegalStateException("Alarm field can be used only with next aggregations: "
                    + Arrays.toString(PERMITTED_FIELD_AGGREGATIONS.toArray()));
        }
        // The business entity id is the key for both the entity map and the per-entity stream
        // store.
        var originatorId = viewField.getBusinessEntityId();

        // Load values from stream store
        if (viewRequest.isStreamProcessingEnabled() && viewField.getAggregationType() == FieldAggregation.COUNT) {
            // Only COUNT is answered from the cache; UNIQ always goes on to the REST request.
            Optional<List<FieldValue>> optional = loadFromStore(item, originatorId, viewField, viewRequest, windowedStore, ctx);
            // An empty Optional means the store had nothing for this item and window, so the
            // method falls through to REST.
            if (optional.isPresent()) {
                return Flux.fromIterable(optional.get());
            }
        }

        // Load values from alarm REST API
        BusinessEntity businessEntity = ctx.getBusinessEntityMap().get(originatorId);
        // A null set means no timestamp filtering is applied.
        Set<Long> allowedTs = viewRequest.isStreamProcessingEnabled() ? getTimestampsForGroup(item, windowedStore, ctx, originatorId) : null;
        // Both the onNext release and the doFinally release run on this path. The latch is
        // therefore released after a successful collect and also after an error or cancel.
        return loadRawAlarmData(ctx, originatorId, viewRequest, item, viewField)
                .flatMapIterable(responseData -> transformToFieldValue(responseData, item, viewField))
                .doOnNext(fv -> {
                    // Raw values are cached before the timestamp filter and before the COUNT
                    // conversion. The store therefore holds every alarm value of the window, which
                    // later requests filter themselves.
                    if (viewRequest.isStreamProcessingEnabled()) {
                        StreamTelemetryStore streamStore = ctx.getStreamStore(originatorId);
                        // The key combines the item id, the field's aggregation and the field's
                        // time window, the same key that hasValuesInStore and readFromStore look
                        // up.
                        StreamTelemetryStoreKey storeKey = new StreamTelemetryStoreKey(
                                item.getId(), viewField.getAggregationType(), viewRequest.getStartTs(viewField), viewRequest.getEndTs(viewField));
                        streamStore.add(businessEntity, storeKey, fv);
                    }
                })
                .filter(fv -> allowedTs == null || allowedTs.contains(fv.getTs()))
                .map(fv -> {
                    // For example, three alarms starting at 1000, 1000 and 2000 become three
                    // NUMERIC values of 1 at those timestamps.
                    if (viewField.getAggregationType().equals(FieldAggregation.COUNT)) {
                        return new FieldValue(item, FieldType.NUMERIC, 1, fv.getTs());
                    } else {
                        return fv;
                    }
                })
                .collectList()
                // Release threads waiting for this view field to be loaded
                .doOnNext(r -> releaseLock(ctx, originatorId, item, viewField))
                .doFinally(s -> releaseLock(ctx, originatorId, item, viewField))
                .flatMapIterable(l -> l)
                .defaultIfEmpty(new FieldValue(item, FieldType.BLANK, null));
    }

    /**
     * Blocks until any pending load for this item and aggregation has released its latch, then
     * checks the store. On a hit it counts the latch down, works out the allowed timestamps and
     * returns the filtered, converted values. On a miss it returns an empty Optional.
     */
    private Optional<List<FieldValue>> loadFromStore(Item item,
                                                     UUID originatorId,
                                                     ViewField viewField,
                                                     ViewRequest viewRequest,
                                                     WindowedStreamStore windowedStore,
                                                     ViewContext ctx) {
        // Waiting first lets a concurrent REST load finish filling the store before the presence
        // check, so the same alarms are not fetched twice.
        waitForLockReleased(ctx, originatorId, item, viewField);
        if (hasValuesInStore(ctx, viewRequest, originatorId, item, viewField)) {
            ctx.getStreamStore(originatorId).getLoadLock(item, viewField.getAggregationType()).get().countDown();
            Set<Long> allowedTs = viewRequest.isStreamProcessingEnabled() ?
                    getTimestampsForGroup(item, windowedStore, ctx, originatorId) : null;
            return Optional.of(readFromStore(ctx, viewRequest, originatorId, item, allowedTs, viewField, viewRequest));
        }
        return Optional.empty();
    }

    /**
     * Every element of the "data" array becomes one FieldValue, in array order. A JSON parse error
     * becomes an IllegalStateException, which surfaces as an error of the Flux in processField.
     */
    private List<FieldValue> transformToFieldValue(String responseData, Item item, ViewField viewField) {
        try {
            JsonNode dataListJson = mapper.readTree(responseData).get("data");
            ArrayList<JsonNode> jsonNodes = Lists.newArrayList(dataListJson.elements());
            return jsonNodes
                    .stream()
                    .map(this::mapFromJson)
                    .map(alarm -> mapToFieldValue(alarm, item, viewField.getSelectedAlarmField(), viewField.getAggregationType()))
                    .collect(Collectors.toList());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Error during parsing json with alarm data", e);
        }
    }

    /**
     * Requests the item's alarms between the start and end of the view field's window. The
     * entity's query must be a TbBusinessEntityQuery, otherwise the cast throws
     * ClassCastException.
     */
    private Mono<String> loadRawAlarmData(ViewContext ctx,
                                          final UUID originatorId,
                                          final ViewRequest viewRequest,
                                          final Item item,
                                          final ViewField viewField) {
        final BusinessEntity businessEntity = ctx.getBusinessEntityMap().get(originatorId);
        final BusinessEntityType entityType = ((TbBusinessEntityQuery) businessEntity.getQuery()).getEntityType();
        final long startTs = viewRequest.getStartTs(viewField);
        final long endTs = viewRequest.getEndTs(viewField);
        return dataSource.loadAlarms(ctx, entityType, item.getId(), ctx.getJwtToken(), startTs, endTs, 100000);
    }

    /**
     * It is called twice per REST load. CountDownLatch ignores a countDown once the count is zero,
     * so a latch of count 1 is opened by the first call and the second has no effect.
     */
    private void releaseLock(ViewContext ctx, UUID originatorId, Item item, ViewField viewField) {
        Optional<CountDownLatch> lock = ctx.getStreamStore(originatorId).getLoadLock(item, viewField.getAggregationType());
        if (lock.isPresent()) {
            log.trace("Release lock {} {} {}", item.getName(), viewField.getLabel(), viewField.getAggregationType().name());
            lock.get().countDown();
        }
    }

    /**
     * Blocks the calling thread until the latch reaches zero and does nothing when no latch
     * exists. On interruption the stack trace is printed and processing carries on as if the latch
     * had been released.
     */
    private void waitForLockReleased(ViewContext ctx, UUID originatorId, Item item, ViewField viewField) {
        Optional<CountDownLatch> lock = ctx.getStreamStore(originatorId).getLoadLock(item, viewField.getAggregationType());
        if (lock.isPresent()) {
            try {
                lock.get().await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entity ids are read from nested objects, for example "originator" then "id". Each listed key
     * must be present. The severity and status text must exactly match an enum constant name,
     * otherwise valueOf throws IllegalArgumentException.
     */
    private TbAlarmData mapFromJson(JsonNode alarmJsonNode) {
        return TbAlarmData.builder()
                .id(UUID.fromString(alarmJsonNode.get("id").get("id").textValue()))
                .tenantId(UUID.fromString(alarmJsonNode.get("tenantId").get("id").textValue()))
                .customerId(UUID.fromString(alarmJsonNode.get("customerId").get("id").textValue()))
                .type(alarmJsonNode.get("type").textValue())
                .createdTime(alarmJsonNode.get("createdTime").longValue())
                .itemId(UUID.fromString(alarmJsonNode.get("originator").get("id").textValue()))
                .severity(AlarmSeverity.valueOf(alarmJsonNode.get("severity").textValue()))
                .status(AlarmStatus.valueOf(alarmJsonNode.get("status").textValue()))
                .startTs(alarmJsonNode.get("startTs").longValue())
                .endTs(alarmJsonNode.get("endTs").longValue())
                .ackTs(alarmJsonNode.get("ackTs").longValue())
                .clearTs(alarmJsonNode.get("clearTs").longValue())
                .build();
    }

    /**
     * Every value carries the alarm start time as its timestamp, whichever attribute is selected.
     * For example, CLEAR_TIME yields the clear time as a DATE value, stamped at the start time.
     * Status and severity are passed as enum objects under the STRING type.
     */
    private FieldValue mapToFieldValue(TbAlarmData alarm, Item item, AlarmField selectedAlarmField, FieldAggregation aggregationType) {
        switch (selectedAlarmField) {
            case CUSTOMER:
                return new FieldValue(item, FieldType.STRING, alarm.getCustomerId().toString(), alarm.getStartTs());
            case TYPE:
                return new FieldValue(item, FieldType.STRING, alarm.getType(), alarm.getStartTs());
            case STATUS:
                return new FieldValue(item, FieldType.STRING, alarm.getStatus(), alarm.getStartTs());
            case SEVERITY:
                return new FieldValue(item, FieldType.STRING, alarm.getSeverity(), alarm.getStartTs());
            case CREATED_TIME:
                return new FieldValue(item, FieldType.DATE, alarm.getCreatedTime(), alarm.getStartTs());
            case START_TIME:
                return new FieldValue(item, FieldType.DATE, alarm.getStartTs(), alarm.getStartTs());
            case END_TIME:
                return new FieldValue(item, FieldType.DATE, alarm.getEndTs(), alarm.getStartTs());
            case ACK_TIME:
                return new FieldValue(item, FieldType.DATE, alarm.getAckTs(), alarm.getStartTs());
            case CLEAR_TIME:
                return new FieldValue(item, FieldType.DATE, alarm.getClearTs(), alarm.getStartTs());

            // No current AlarmField constant reaches this branch. A null selection throws
            // NullPointerException at the switch instead.
            default:
                throw new IllegalStateException("Unsupported alarm field: " + selectedAlarmField);
        }
    }

    /**
     * Looks first under the field's own aggregation and then under UNIQ for the same item and
     * window. Values cached by a UNIQ load can therefore serve a later COUNT request.
     */
    private boolean hasValuesInStore(ViewContext ctx,
                                     ViewRequest viewRequest,
                                     UUID beId,
                                     Item item,
                                     ViewField viewField) {
        StreamTelemetryStore streamStore = ctx.getStreamStore(beId);
        StreamTelemetryStoreKey storeKey = new StreamTelemetryStoreKey(
                item.getId(), viewField.getAggregationType(), viewRequest.getStartTs(viewField), viewRequest.getEndTs(viewField));
        List<FieldValue> values = streamStore.get(storeKey);
        if (CollectionUtils.isNotEmpty(values)) {
            return true;
        }
        StreamTelemetryStoreKey uniqueStoreKey = new StreamTelemetryStoreKey(
                item.getId(), FieldAggregation.UNIQ, viewRequest.getStartTs(viewField), viewRequest.getEndTs(viewField));
        List<FieldValue> uniqValueFields = streamStore.get(uniqueStoreKey);
        return CollectionUtils.isNotEmpty(uniqValueFields);
    }

    /**
     * Uses the same lookup order as hasValuesInStore, then applies the timestamp filter and the
     * COUNT conversion. If the filter removes every value, the result is an empty list, not a
     * BLANK value.
     */
    private List<FieldValue> readFromStore(ViewContext ctx,
                                           ViewRequest viewRequest,
                                           UUID beId,
                                           Item item,
                                           Set<Long> allowedTs,
                                           ViewField viewField,
                                           ViewRequest request) {

        StreamTelemetryStore streamStore = ctx.getStreamStore(beId);

        StreamTelemetryStoreKey storeKey = new StreamTelemetryStoreKey(
                item.getId(), viewField.getAggregationType(), viewRequest.getStartTs(viewField), viewRequest.getEndTs(viewField));

        List<FieldValue> values = streamStore.get(storeKey);
        if (CollectionUtils.isEmpty(values)) {
            StreamTelemetryStoreKey uniqueStoreKey = new StreamTelemetryStoreKey(
                    item.getId(), FieldAggregation.UNIQ, viewRequest.getStartTs(viewField), viewRequest.getEndTs(viewField));
            values = streamStore.get(uniqueStoreKey);
        }

        if (CollectionUtils.isNotEmpty(values)) {
            return values.stream()
                    .filter(fv -> allowedTs == null || allowedTs.contains(fv.getTs()))
                    .map(fv -> {
                        // As in processField, for COUNT every cached raw value contributes the
                        // number 1 at its timestamp.
                        if (viewField.getAggregationType() == FieldAggregation.COUNT) {
                            return new FieldValue(item, FieldType.NUMERIC, 1, fv.getTs());
                        } else {
                            return fv;
                        }
                    })
                    .collect(Collectors.toList());
        }
        // Reached only when neither key holds values, which gives the same single BLANK result as
        // the REST path.
        return Lists.newArrayList(new FieldValue(item, FieldType.BLANK, null));
    }

    /**
     * Builds the set of timestamps at which every group key matches. For each key it collects the
     * timestamps of all values in that field's entity store whose inner value is among the key's
     * allowed values, then intersects the sets. For example, key A matching at {1, 2, 3} and key B
     * at {2, 3, 4} gives {2, 3}. With no group keys the result is null, which means no filtering;
     * a key with no matches yields an empty set, which filters out everything.
     */
    private Set<Long> getTimestampsForGroup(Item item,
                                            WindowedStreamStore windowedStore,
                                            ViewContext ctx,
                                            UUID originatorId) {
        Set<Long> allowedTs = null;
        for (Map.Entry<ViewField, Object> entry : windowedStore.getGroupKeys().entrySet()) {
            StreamTelemetryStore streamStore = ctx.getStreamStore(entry.getKey().getBusinessEntityId());
            // A single grouping value is wrapped into a one-element set, so both shapes are
            // matched the same way.
            Set<Object> allowedValues = entry.getValue() instanceof Set ? (Set<Object>) entry.getValue() : Sets.newHashSet(entry.getValue());
            Set<Long> timestamps = streamStore.getAllValues().stream().flatMap(Collection::stream)
                    .filter(fv -> allowedValues.contains(fv.getInnerValue()))
                    .map(FieldValue::getTs)
                    .collect(Collectors.toSet());
            if (allowedTs == null) {
                allowedTs = timestamps;
            } else {
                // Sets.intersection returns a live view over the two sets rather than a new set.
                allowedTs = Sets.intersection(allowedTs, timestamps);
            }
        }
        return allowedTs;
    }

}
