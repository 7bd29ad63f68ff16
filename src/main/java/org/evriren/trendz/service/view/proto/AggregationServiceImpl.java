/*
 * Turns per-item lists of field values into aggregated results for one view field. aggregate
 * drives a Reactor pipeline in which each list is optionally converted to deltas and
 * pre-aggregated on its own. The merged results are then pre-aggregated again, grouped once more
 * into AggregatedValue objects and, for state fields, converted from durations to percentages.
 * Grouping goes through DateGrouper and FilterService when a date unit applies; otherwise
 * aggregateValues reduces the values by the field's aggregation type. Several steps change
 * FieldValue objects in place: delta values, UNIQ item sets and percentages.
 */
package org.evriren.trendz.service.view.proto;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.measurement.Measurable;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.service.stats.StatsCollector;
import org.evriren.trendz.service.view.ViewContext;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class AggregationServiceImpl implements AggregationService {

    private static final Logger log = LoggerFactory.getLogger(AggregationServiceImpl.class);
    @Autowired
    private DateGrouper dateGrouper;
    @Autowired
    private FilterService filterService;
    @Autowired
    private StatsCollector statsCollector;

    @Override
    @Measurable(context = "#ctx", type = MeasuredTaskType.FIELD_AGGREGATION, viewFieldName = "#viewField.label",
            viewFieldAggregation = "#viewField.aggregationType")
    public Mono<List<AggregatedValue>> aggregate(List<List<FieldValue>> loadingData, ViewField viewField,
                                 DateAggregationType usedAggregationUnit, List<ViewField> dateAggregationFields,
                                 ViewRequest request, ViewContext ctx, long methodId) {
        // The entity field is looked up once and shared by every step; calculateDelta and hasTime
        // dereference it, so the view field's entity field id must be present in the context map.
        BusinessEntityField be = ctx.getBusinessEntityFieldMap().get(viewField.getEntityFieldId());

        // Three reductions run in order: one per inner list, one over the merged pre-aggregated
        // values, and a final groupAndAggregate that keeps the AggregatedValue wrappers (date
        // groups or UNIQ buckets) instead of unwrapping them. Each inner list goes through
        // calculateDelta before anything is merged, so deltas are taken within one list only.
        return Flux.fromIterable(loadingData)
                .map(fieldValues -> calculateDelta(fieldValues, viewField, be, request))
                .map(fieldValues -> preaggregate(fieldValues, viewField, request, usedAggregationUnit, dateAggregationFields, be, ctx))
                .collectList()
                .map(lists -> lists.stream().flatMap(Collection::stream).collect(Collectors.toList()))
                .map(fieldValues -> preaggregate(fieldValues, viewField, request, usedAggregationUnit, dateAggregationFields, be, ctx))
                .map(aggregatedValueList -> groupAndAggregate(be, aggregatedValueList, request, ctx, usedAggregationUnit, dateAggregationFields, viewField))
                .map(aggregatedValueList -> postProcessDurationPercent(aggregatedValueList, request, viewField));
    }

    /**
     * Runs groupAndAggregate and flattens the result back to plain FieldValues so it can be fed
     * through aggregation again: a date-grouped result contributes one value per date group, and
     * any other result contributes its single field value.
     */
    @Override
    @Measurable(context = "#ctx", type = MeasuredTaskType.FIELD_PRE_AGGREGATION, viewFieldName = "#viewField.label",
            viewFieldAggregation = "#viewField.aggregationType")
    public List<FieldValue> preaggregate(List<FieldValue> fieldValues, ViewField viewField,
                                 ViewRequest request, DateAggregationType usedAggregationUnit,
                                 List<ViewField> dateAggregationFields, BusinessEntityField be,
                                 ViewContext ctx) {
        return groupAndAggregate(be, fieldValues, request, ctx, usedAggregationUnit, dateAggregationFields, viewField)
                .stream()
                .map( (AggregatedValue agVal) -> agVal.hasDateGroups() ? Lists.newArrayList(agVal.getDateGroups().values()) :
                                                Lists.newArrayList(agVal.getFieldValue()))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Chooses between date grouping and plain aggregation. The item set is the union of the items
     * of all incoming values, so an empty or fully filtered result still carries them.
     */
    private List<AggregatedValue> groupAndAggregate(BusinessEntityField be, List<FieldValue> itemValues, ViewRequest request,
                                                    ViewContext ctx, DateAggregationType usedAggregationUnit,
                                                    List<ViewField> dateAggregationFields, ViewField viewField) {
        boolean hasTime = hasTime(be, viewField);
        Set<Item> items = itemValues.stream()
                .map(FieldValue::getItems)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        // Date grouping needs a unit from the caller and a time-bearing field. UNIQ is excluded
        // because it yields several results per group, which aggregateDayGroup rejects.
        if (usedAggregationUnit != null && hasTime && viewField.getAggregationType() != FieldAggregation.UNIQ) {
            Multimap<DateAggregationGroup, FieldValue> groupedValues = dateGrouper
                    .groupByDateFields(hasTime, itemValues, usedAggregationUnit, dateAggregationFields,
                            request, viewField, ctx);
            // Filtering happens after grouping, so the filter works on DateAggregationGroup keys
            // rather than on raw values.
            groupedValues = filterService.filterDayGroups(groupedValues, request, ctx);

            return Collections.singletonList(aggregateDayGroup(be, groupedValues, items, viewField));
        }
        // Without date grouping, an empty input yields a single BLANK value instead of the empty
        // list or zero sums the switch would give.
        if (itemValues.isEmpty()) {
            return Collections.singletonList(new AggregatedValue(new FieldValue(Collections.emptySet(), FieldType.BLANK, null), items));
        }

        return aggregateValues(be, viewField, itemValues);
    }

    /**
     * Aggregates each date group separately into the date-group map of one AggregatedValue whose
     * own field value stays null; postProcessDurationPercent relies on that null to recognise
     * date-grouped results.
     */
    private AggregatedValue aggregateDayGroup(BusinessEntityField be, Multimap<DateAggregationGroup, FieldValue> groupedValues,
                                              Set<Item> items, ViewField viewField) {

        // When grouping or filtering left no group, the result is one BLANK value carrying all
        // items.
        if (groupedValues.isEmpty()) {
            return new AggregatedValue(new FieldValue(Sets.newHashSet(items), FieldType.BLANK, null), items);
        }
        AggregatedValue dateAggregation = new AggregatedValue(null, items, new HashMap<>());
        Map<DateAggregationGroup, FieldValue> dateAggregatedFields = dateAggregation.getDateGroups();
        for (DateAggregationGroup group : groupedValues.keySet()) {
            Collection<FieldValue> fieldValues = groupedValues.get(group);

            List<AggregatedValue> dateSubGroups = aggregateValues(be, viewField, fieldValues);
            // Every aggregation type except UNIQ returns exactly one element, and get(0) below
            // relies on that.
            if (dateSubGroups.size() > 1) {
                throw new TrendzInternalException("Subgroup Aggregation is not allowed for fields with day grouping");
            }
            dateAggregatedFields.put(group, dateSubGroups.get(0).getFieldValue());
        }

        return dateAggregation;
    }

    /**
     * A field counts as time-bearing when the view field is a batch, state, anomaly or alarm
     * field, or when the entity field itself has time. This decides both date grouping and whether
     * results keep a timestamp.
     */
    private boolean hasTime(BusinessEntityField be, ViewField viewField) {
        return viewField.isBatchCalculation() ||
                viewField.isStateField() ||
                viewField.isAnomalyField() ||
                viewField.isAlarmField() ||
                be.hasTime();
    }

    /**
     * Reduces values to results by the view field's aggregation type. Blank values take no part in
     * the computation, but their items still count toward the group's items.
     */
    private List<AggregatedValue> aggregateValues(BusinessEntityField be, ViewField viewField,
                                                  Collection<FieldValue> fieldValues) {
        Set<Item> groupItems = new HashSet<>(fieldValues.size());
        List<FieldValue> nonBlankFieldValues = new ArrayList<>(fieldValues.size());
        for (FieldValue fv : fieldValues) {
            if (!fv.getFieldType().equals(FieldType.BLANK)) {
                nonBlankFieldValues.add(fv);
            }
            groupItems.addAll(fv.getItems());
        }

        // The result timestamp is that of the first non-blank value in iteration order, not the
        // earliest one. If that is 0, the first value of any kind is used; fields without time
        // always get 0.
        long optionalTs = 0L;
        if (hasTime(be, viewField)) {
            optionalTs = nonBlankFieldValues.stream().map(FieldValue::getTs).findFirst().orElse(0L);

            if (optionalTs == 0L) {
                optionalTs = fieldValues.stream().map(FieldValue::getTs).findFirst().orElse(0L);
            }
        }

        switch (viewField.getAggregationType()) {
            // Picks the numeric value with the greatest timestamp. With no numeric value the
            // result is NUMERIC with a null value, not BLANK.
            case LATEST:
                Double last = nonBlankFieldValues.stream()
                        .filter(v -> v.getNumeric().isPresent())
                        .max(Comparator.comparingLong(FieldValue::getTs))
                        .flatMap(FieldValue::getNumeric)
                        .orElse(null);

                return makeAggregatedResult(groupItems, FieldType.NUMERIC, last, optionalTs);
            // Buckets non-blank values by inner value using its equals and hashCode. The first
            // FieldValue seen for each value represents the bucket and has its items replaced by
            // the merged set. Example: A on item 1, B on item 2 and A on item 3 give two results,
            // A with items 1 and 3 and B with item 2, in HashMap order. All-blank input gives an
            // empty list.
            case UNIQ:
                Map<Object, Set<Item>> valueToItems = new HashMap<>(fieldValues.size());
                Map<Object, FieldValue> valueToField = new HashMap<>(fieldValues.size());
                for (FieldValue fv : nonBlankFieldValues) {
                    if (valueToItems.containsKey(fv.getInnerValue())) {
                        valueToItems.get(fv.getInnerValue()).addAll(fv.getItems());
                    } else {
                        valueToItems.put(fv.getInnerValue(), Sets.newHashSet(fv.getItems()));
                        valueToField.put(fv.getInnerValue(), fv);
                    }
                }
                List<AggregatedValue> groupedResult = Lists.newArrayList();
                for (Map.Entry<Object, Set<Item>> entry : valueToItems.entrySet()) {
                    FieldValue fieldValue = valueToField.get(entry.getKey());
                    fieldValue.setItems(entry.getValue());
                    AggregatedValue aggregatedValue = new AggregatedValue(fieldValue, entry.getValue());
                    groupedResult.add(aggregatedValue);
                }

                return groupedResult;
            // Mean of the numeric values, or 0 when there are none; for 2, 4 and a blank the
            // result is 3.
            case AVG:
                double avg = nonBlankFieldValues.stream()
                        .filter(v -> v.getNumeric().isPresent())
                        .mapToDouble(v -> v.getNumeric().get())
                        .average().orElse(0);

                return makeAggregatedResult(groupItems, FieldType.NUMERIC, avg, optionalTs);
            // All four types add up the numeric values, so COUNT is the sum of the incoming
            // numbers rather than the number of entries. No numeric values gives 0.
            case COUNT:
            case SUM:
            case DURATION:
            case DURATION_PERCENT:
                double sum = nonBlankFieldValues.stream()
                        .filter(v -> v.getNumeric().isPresent())
                        .mapToDouble(v -> v.getNumeric().get())
                        .sum();

                return makeAggregatedResult(groupItems, FieldType.NUMERIC, sum, optionalTs);
            // Input with only blank values gives BLANK; non-blank values that all lack a number
            // give Double.MAX_VALUE.
            case MIN:
                if (nonBlankFieldValues.isEmpty()) {
                    return makeAggregatedResult(groupItems, FieldType.BLANK, null, optionalTs);
                }

                double min = nonBlankFieldValues.stream()
                        .filter(v -> v.getNumeric().isPresent())
                        .mapToDouble(v -> v.getNumeric().get())
                        .min().orElse(Double.MAX_VALUE);

                return makeAggregatedResult(groupItems, FieldType.NUMERIC, min, optionalTs);
            // Mirrors MIN, falling back to Double.MIN_VALUE when no non-blank value has a number.
            case MAX:
                if (nonBlankFieldValues.isEmpty()) {
                    return makeAggregatedResult(groupItems, FieldType.BLANK, null, optionalTs);
                }

                double max = nonBlankFieldValues.stream()
                        .filter(v -> v.getNumeric().isPresent())
                        .mapToDouble(v -> v.getNumeric().get())
                        .max().orElse(Double.MIN_VALUE);

                return makeAggregatedResult(groupItems, FieldType.NUMERIC, max, optionalTs);
        }

        // Aggregation types without a case above reach this exception.
        throw new TrendzInternalException("Aggregation not implemented for " + viewField.getAggregationType());
    }

    /**
     * Wraps a single computed value, handing the same item set instance to both the FieldValue and
     * the AggregatedValue.
     */
    private List<AggregatedValue> makeAggregatedResult(Set<Item> groupItems, FieldType type, Object value, long optionalTs) {
        return Collections.singletonList(
                new AggregatedValue(
                        new FieldValue(groupItems, type, value, optionalTs),
                        groupItems)
        );
    }

    /**
     * Applies only when the request has delta fields and the entity field is NUMERIC; otherwise
     * the list passes through unchanged.
     */
    private List<FieldValue> calculateDelta(List<FieldValue> fieldValues, ViewField viewField,
                                            BusinessEntityField be, ViewRequest request) {
        if (!request.isDeltaFieldsPresent() || be.getType() != FieldType.NUMERIC) {
            return fieldValues;
        }
        // A view field that does not use delta still has values before its start timestamp
        // dropped, so only values inside the range are aggregated.
        if (!viewField.isUseDelta()) {
            return fieldValues.stream()
                    .filter(fv -> request.getStartTs(viewField) <= fv.getTs())
                    .collect(Collectors.toList());
        }

        // Only non-blank numeric values, sorted by timestamp, take part; blank values are dropped
        // from the result.
        List<FieldValue> nonBlankFields = fieldValues.stream()
                .filter(fv -> !fv.getFieldType().equals(FieldType.BLANK))
                .filter(v -> v.getNumeric().isPresent())
                .sorted(Comparator.comparingLong(FieldValue::getTs))
                .collect(Collectors.toList());

        // With fewer than two numbers no delta exists, and the original list is returned with its
        // blanks and without the start-time trimming.
        if (nonBlankFields.size() < 2) {
            return fieldValues;
        }

        // Each value after the first becomes its difference from the previous one, and the first
        // value is dropped. Differences are collected before any value is overwritten, because
        // writing them inside the loop would make the next difference use an already replaced
        // previous value. Example: 10 at ts 1, 15 at ts 2 and 12 at ts 3 become 5 at ts 2 and -3
        // at ts 3.
        List<Double> deltaValues = Lists.newArrayList();
        List<FieldValue> deltaFields = Lists.newArrayList();
        FieldValue prev = nonBlankFields.get(0);
        for (FieldValue value : nonBlankFields) {
            // Identity comparison skips only the first element, which starts out as prev.
            if (value != prev) {
                deltaFields.add(value);
                deltaValues.add(value.getNumeric().get() - prev.getNumeric().get());
            }
            prev = value;
        }
        for (int i = 0; i < deltaValues.size(); i++) {
            deltaFields.get(i).setInnerValue(deltaValues.get(i));
        }
        return deltaFields;
    }

    /**
     * Converts summed state durations into percentages of the available time, for state fields
     * aggregated as DURATION_PERCENT; other fields pass through. Inner values are cast to double,
     * so they must be Double instances.
     */
    private List<AggregatedValue> postProcessDurationPercent(List<AggregatedValue> aggregatedValues, ViewRequest request, ViewField viewField) {
        if (!viewField.isStateField() || viewField.getAggregationType() != FieldAggregation.DURATION_PERCENT) {
            return aggregatedValues;
        }

        long totalRange = request.getEndTs(viewField) - request.getStartTs(viewField);

        for (AggregatedValue av : aggregatedValues) {
            if (av.getFieldValue() != null
                    && CollectionUtils.isNotEmpty(av.getFieldValue().getItems())
                    && av.getFieldValue().getInnerValue() != null) {
                // For a plain result, the available time is the request range times the number of
                // items. Example: a range of 10,000 ms, 2 items and a summed duration of 5,000 ms
                // give 5,000 * 100 / 20,000 = 25.
                double summedRangeDuration = totalRange * av.getFieldValue().getItems().size();
                double durationPercent = ((double) av.getFieldValue().getInnerValue()) * 100 / summedRangeDuration;
                av.getFieldValue().setInnerValue(durationPercent);
            } else if (av.getFieldValue() == null && av.hasDateGroups()) {
                final ZoneId requestZoneId = request.getZoneId();
                final DateAggregationType dateAggregation = request.getMinimalDateAggregation();
                final DateAggregationType maximalCycleDateAggregation = getMaximalCycleDateAggregation(request);
                final ZonedDateTime requestStartDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(request.getStartTs(viewField)), requestZoneId);
                final ZonedDateTime requestEndDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(request.getEndTs(viewField)), requestZoneId);
                final ChronoUnit timeUnit = DateAggregationType.mapDateAggregationToChronoUnit(dateAggregation);

                // Each group's period is its timestamp truncated to the request's minimal date
                // unit, plus one unit, cut at the current time so an unfinished period counts only
                // elapsed time. The percent is then divided by the item count and by how often the
                // group's cyclic slot occurs in the request range. Example: 1,800,000 ms in state
                // for one item in a one-hour period that occurs once gives 50; if the slot occurs
                // on 3 days the result is about 16.7.
                av.getDateGroups().forEach((key, value) -> {
                    long currentTs = value.getTs();
                    ZonedDateTime currentDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(currentTs), requestZoneId);
                    ZonedDateTime currentPeriodStart = DateAggregationType.extendedTruncateTo(currentDate, timeUnit);
                    ZonedDateTime currentPeriodEnd = DateAggregationType.extendedTruncateTo(currentDate, timeUnit).plus(1L, timeUnit);
                    long startTime = currentPeriodStart.toInstant().toEpochMilli();
                    long endTime = Math.min(currentPeriodEnd.toInstant().toEpochMilli(), System.currentTimeMillis());
                    long duration = endTime - startTime;
                    if (duration == Long.MAX_VALUE){
                        duration = request.getEndTs(viewField) - request.getStartTs(viewField);
                    }
                    int itemsCount = value.getItems().size();
                    long unitCountInRange = getUnitCountInRange(requestStartDate, requestEndDate,
                            requestZoneId, maximalCycleDateAggregation, currentTs);
                    double durationPercent = ((double) value.getInnerValue()) * 100 / duration / itemsCount / unitCountInRange;
                    // A zero item count, a zero duration or a slot count of 0 from
                    // getUnitCountInRange would give NaN or infinity; such results become 0.
                    if (Double.isNaN(durationPercent) || Double.isInfinite(durationPercent)) {
                        durationPercent = 0.0;
                    }
                    value.setInnerValue(durationPercent);
                });
            } else if (av.getFieldValue() != null && av.getFieldValue().getFieldType() == FieldType.BLANK) {
                // A BLANK value has nothing to convert and is kept as is.
            } else {
                // Any other shape is rejected. This includes a non-blank value with no items or a
                // null inner value, and a null value without date groups.
                throw new TrendzInternalException("Duration percent calculation exception.");
            }
        }

        return aggregatedValues;
    }

    /**
     * Finds the date grouping used to count slot repetitions. Constants are walked from last
     * declared to first, and RAW stands for the grouping chosen in the date picker. A constant is
     * skipped when it is its own full type or when its grouping is not among the request's date
     * aggregation fields. The match is returned as the enum constant itself, so for RAW the result
     * is RAW; no match gives null. values() returns a fresh array, so reversing it leaves the enum
     * untouched.
     */
    private DateAggregationType getMaximalCycleDateAggregation(ViewRequest request) {
        Set<DateAggregationType> availableGroups = request.getDateAggregationFields()
                .stream()
                .map(ViewField::getDateGrouping)
                .collect(Collectors.toSet());

        DateAggregationType[] types = DateAggregationType.values();
        ArrayUtils.reverse(types);
        // detect cycle group of the biggest unit, e.g: hour in day, day in week, etc.
        for (DateAggregationType value : types) {
            DateAggregationType type;
            if (value.equals(DateAggregationType.RAW)) {
                type = DateAggregationType.getDateGroupingFromPicker(request.getDatePickerConfig());
            } else {
                type = value;
            }
            if (DateAggregationType.getFullType(type) == value
                    || !availableGroups.contains(type)) {
                continue;
            }
            return value;
        }
        return null;
    }

    /**
     * Counts how many times the slot containing unitTs occurs in the range by stepping from the
     * range start one chrono unit of the type at a time and comparing the labels that type.apply
     * gives. A null or full type counts as one occurrence. For instance, if apply labels the hour
     * of day and the step is one hour, a three-day range contains a given hour three times. A slot
     * that is never hit yields 0, which the caller turns into 0 percent. The loop runs once per
     * unit in the range, for every date group.
     */
    private long getUnitCountInRange(ZonedDateTime rangeStart, ZonedDateTime rangeEnd, ZoneId zoneId, DateAggregationType type, long unitTs) {
        if (type == null || DateAggregationType.getFullType(type) == type) {
            return 1;
        }
        String filter = type.apply(unitTs, zoneId);
        long count = 0;
        ChronoUnit timeUnit = DateAggregationType.mapDateAggregationToChronoUnit(type);

        for (ZonedDateTime currentTime = rangeStart; currentTime.isBefore(rangeEnd); currentTime = currentTime.plus(1L, timeUnit)) {
            long currentTs = currentTime.toInstant().toEpochMilli();
            if (type.apply(currentTs, zoneId).equals(filter)) {
                count += 1;
            }
        }

        return count;
    }
}
