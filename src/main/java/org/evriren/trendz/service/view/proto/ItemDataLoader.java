/*
 * Loads the values of one view field for one item, choosing between the persisted telemetry cache
 * loader and the direct loader ItemFieldValueLoader. The cache is chosen only when the request
 * allows it and isPossibleToUseTelemetryCache accepts the field and finds that the requested range
 * spans at least one whole caching unit. The loaded values are collected and, when gap filling is
 * enabled for a telemetry, state or calculated field, passed through FillGapService over that
 * field's request range before being emitted one by one again.
 */
package org.evriren.trendz.service.view.proto;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldQueryType;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.measurement.Measurable;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.service.view.ViewContext;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class ItemDataLoader {

    private static final Logger log = LoggerFactory.getLogger(ItemDataLoader.class);

    @Autowired
    private ItemFieldValueLoader fieldValueLoader;
    @Autowired
    private TelemetryCacheLoader telemetryCacheLoader;
    @Autowired
    private FillGapService fillGapService;

    /**
     * Fields aggregated with NONE or UNIQ never use the telemetry cache.
     */
    private static final Set<FieldAggregation> forbiddenTelemetryAggregations = Set.of(FieldAggregation.NONE, FieldAggregation.UNIQ);

    @Measurable(context = "#ctx",
            type = MeasuredTaskType.ITEM_LOAD_DATA,
            viewFieldName = "#viewField.label",
            viewFieldAggregation = "#viewField.aggregationType",
            itemName = "#item.name")
    public Flux<FieldValue> loadItemFieldValue(Item item, ViewField viewField, ViewRequest request,
                                               WindowedStreamStore windowedStreamStore,
                                               BusinessEntityField entityField,
                                               BusinessEntity businessEntity,
                                               ViewContext ctx,
                                               long methodId) {
        log.trace("Loading data for: item [{}] [{}], viewField ({})", item.getName(), item.getId(), viewField.getLabel());

        // The branch is chosen inside flatMapMany, so the source decision and the loader call
        // happen on subscription rather than when this method is called.
        return Mono.just(new Object()).flatMapMany(o -> {
                    if (request.isUsePersistedCacheTelemetry() && isPossibleToUseTelemetryCache(request, viewField, entityField)) {
                        return loadDataFromCache(item, viewField, request, windowedStreamStore, entityField, businessEntity, ctx, methodId);
                    } else {
                        return loadDataFromTb(item, viewField, request, windowedStreamStore, entityField, businessEntity, ctx, methodId);
                    }
                }).collectList()
                .map(fieldValues -> {
                    // Gap filling is skipped for an empty result and for a single BLANK value, the
                    // placeholder emitted for example when a state field finds no states.
                    if (!fieldValues.isEmpty() && !(fieldValues.size() == 1 && fieldValues.get(0).getFieldType() == FieldType.BLANK)) {
                        // A field counts as telemetry only if it has an entity field id and that
                        // entity field's query type is TELEMETRY; entityField must then be
                        // non-null.
                        boolean isTelemetryField = viewField.getEntityFieldId() != null
                                && entityField.getQuery().getQueryType() == FieldQueryType.TELEMETRY;
                        if (viewField.getFillGapSettings() != null
                                && viewField.getFillGapSettings().isEnableFillGap()
                                && (isTelemetryField || viewField.isStateField() || viewField.isCalculatedField())) {
                            // Gaps are filled between the field-specific start and end timestamps
                            // of the request, in the request's time zone.
                            return fillGapService.process(fieldValues, request.getStartTs(viewField), request.getEndTs(viewField), request.getZoneId(),
                                    viewField.getFillGapSettings());
                        }
                    }

                    return fieldValues;
                })
                .flatMapIterable(l -> l);
    }

    /**
     * Rejects anomaly and alarm fields, non-batch calculated fields, fields that are neither state
     * nor batch fields and whose entity field has no time, fields with a forbidden aggregation,
     * and caching date aggregations marked as not loadable; only then is the range checked.
     */
    public boolean isPossibleToUseTelemetryCache(ViewRequest request, ViewField viewField, BusinessEntityField entityField) {
        if (viewField.isAnomalyField() || viewField.isAlarmField()) {
            return false;
        } else if (viewField.isCalculatedField() && !viewField.isBatchCalculation()) {
            return false;
        } else if (!(viewField.isStateField() || viewField.isBatchCalculation() || (entityField != null && entityField.hasTime()))) {
            return false;
        } else if (forbiddenTelemetryAggregations.contains(viewField.getAggregationType())) {
            return false;
        } else if (DateAggregationType.isNotLoadableAggregationType(request.getCachingDateAggregationType())) {
            return false;
        }

        long startTs = request.getStartTs(viewField);
        // Adding one millisecond turns the inclusive end into an exclusive bound: with a day unit,
        // 00:00:00.000 to 23:59:59.999 gives 0 whole days without it and 1 day with it.
        long endTs = request.getEndTs(viewField) + 1;
        ZoneId requestZoneId = request.getZoneId();
        // Both ends are converted in the request's zone, so unit boundaries such as days follow
        // local time rather than UTC.
        final ZonedDateTime startDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(startTs), requestZoneId);
        final ZonedDateTime endDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(endTs), requestZoneId);
        ChronoUnit timeUnit = DateAggregationType.mapDateAggregationToChronoUnit(request.getCachingDateAggregationType());

        // True only when at least one complete caching unit fits between start and end.
        return timeUnit.between(startDate, endDate) > 0;
    }

    private Flux<FieldValue> loadDataFromCache(Item item, ViewField viewField, ViewRequest request,
                                               WindowedStreamStore windowedStreamStore,
                                               BusinessEntityField entityField,
                                               BusinessEntity businessEntity,
                                               ViewContext ctx,
                                               long methodId) {
        log.trace("ItemDataLoader: Loading data source = cached telemetry");
        return telemetryCacheLoader.loadItemFieldValue(item, viewField, request, windowedStreamStore,
                entityField, businessEntity, ctx, methodId);
    }

    /**
     * The methodId argument is not passed on to the direct loader.
     */
    protected Flux<FieldValue> loadDataFromTb(Item item, ViewField viewField, ViewRequest request,
                                              WindowedStreamStore windowedStreamStore,
                                              BusinessEntityField entityField,
                                              BusinessEntity businessEntity,
                                              ViewContext ctx,
                                              long methodId) {
        log.trace("ItemDataLoader: Loading data source = evriren");
        return fieldValueLoader.loadItemFieldValue(item, viewField, request, windowedStreamStore,
                entityField, businessEntity, ctx);
    }
}
