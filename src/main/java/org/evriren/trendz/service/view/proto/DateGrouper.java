/*
 * Groups field values into buckets keyed by formatted date parts, then pads empty buckets across
 * the request's time range. groupByDateFields builds one key per value through
 * getGroupKeyFromFieldValue, which asks applyGroupFunc for one string per date aggregation field.
 * Before that, state values that carry an inner State are cut into unit-sized intervals whose
 * value is their duration. fillGaps then steps from the request start to its end one unit at a
 * time and computes each step's key with the same function. Where no bucket exists for a step, it
 * adds a zero or blank filler, and because the key function is shared, fillers land beside real
 * values.
 */
package org.evriren.trendz.service.view.proto;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.DateFormatUtil;
import org.evriren.trendz.domain.definition.view.config.DatePickerConfig;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.measurement.Measurable;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.service.script.state.State;
import org.evriren.trendz.service.view.ViewContext;

/**
 * Has no instance fields, so one shared instance can serve concurrent calls.
 */
@Component
public class DateGrouper {

    private static final Logger log = LoggerFactory.getLogger(DateGrouper.class);

    /**
     * The #-prefixed expressions refer to the ctx and viewField parameters by name, so renaming
     * those parameters means updating these strings too.
     */
    @Measurable(context = "#ctx", type = MeasuredTaskType.DATE_GROUPING,
            viewFieldName = "#viewField.label",
            viewFieldAggregation = "#viewField.aggregationType"
    )
    public Multimap<DateAggregationGroup, FieldValue> groupByDateFields(boolean hasTime, List<FieldValue> itemValues,
                                                                        DateAggregationType usedAggregationUnit,
                                                                        List<ViewField> dateAggregationFields,
                                                                        ViewRequest request,
                                                                        ViewField viewField,
                                                                        ViewContext ctx) {
        // ArrayListMultimap keeps insertion order and duplicates per key, so several values can
        // share one bucket.
        Multimap<DateAggregationGroup, FieldValue> groupedValues = ArrayListMultimap.create();

        // With no date fields, or data without time, every value, BLANK ones included, goes into a
        // single bucket with an empty key, and no gap filling happens.
        if (dateAggregationFields.isEmpty() || !hasTime) {
            groupedValues.putAll(new DateAggregationGroup(), itemValues);
            return groupedValues;
        }

        // All three checks look only at the first value, so the list is assumed to hold one kind
        // of value; any of them forces zero-valued fillers in fillGaps whether or not the request
        // asked for gap filling.
        boolean blankStateValues = areBlankStateValues(itemValues);
        boolean fullStateValues = areFullStateValues(itemValues);
        boolean anomalyValues = areAnomalyValues(itemValues);
        boolean needsToProcessFillGaps = blankStateValues || fullStateValues || anomalyValues;

        // The same zone is used for splitting states and for building keys, so interval starts and
        // bucket boundaries agree.
        ZoneId requestZoneId = request.getZoneId();
        for (FieldValue value : itemValues) {
            // BLANK values get no bucket here, but their items still reach the filler item set
            // below.
            if (value.getFieldType().equals(FieldType.BLANK)) continue;

            var intervals = Collections.singletonList(value);
            // The decision comes from the first value only, and every value is then cast to State,
            // so all of them must carry a State inner object.
            if (fullStateValues) {
                intervals = splitStatesToIntervals(value, usedAggregationUnit, requestZoneId);
            }

            for (FieldValue interval : intervals) {
                var groupKey = getGroupKeyFromFieldValue(interval, dateAggregationFields, request);

                // An empty key means no date field produced a string (for example a zero timestamp
                // under a non-RAW grouping), and such a value is dropped.
                if (groupKey.getKeys().size() > 0) {
                    groupedValues.put(groupKey, interval);
                }
            }
        }
        // Every filler is attributed to this union of items, so padding buckets reference the same
        // items as the real data.
        Set<Item> items = itemValues.stream().map(FieldValue::getItems).flatMap(Collection::stream).collect(Collectors.toSet());

        // Adds fillers straight into groupedValues.
        fillGaps(request, viewField, requestZoneId, groupedValues, usedAggregationUnit, dateAggregationFields, items, needsToProcessFillGaps);

        return groupedValues;
    }


    /**
     * For example, a first value that is a state with a State inside makes this true, regardless
     * of the rest of the list.
     */
    private boolean areFullStateValues(List<FieldValue> itemValues) {
        return CollectionUtils.isNotEmpty(itemValues) && itemValues.get(0).isState() && itemValues.get(0).getInnerObject() != null;
    }

    /**
     * True only for exactly one value: a list of two null-inner states gives false.
     */
    private boolean areBlankStateValues(List<FieldValue> itemValues) {
        return itemValues.size() == 1 && itemValues.get(0).isState() && itemValues.get(0).getInnerObject() == null;
    }

    private boolean areAnomalyValues(List<FieldValue> itemValues) {
        return !itemValues.isEmpty() && itemValues.get(0).isAnomaly();
    }

    /**
     * When any RAW field is present, request-driven fillers become zero numerics instead of
     * blanks.
     */
    private boolean containsRawDateField(ViewRequest request) {
        return request.getDateAggregationFields().stream().anyMatch(f -> f.getDateGrouping() == DateAggregationType.RAW);
    }

    /**
     * Steps from getStartTs to getEndTs, end exclusive, by one usedAggregationUnit and collects a
     * filler for each step whose key has no values. Fillers are inserted only after the walk, so
     * two steps that map to the same empty key each add one; for example, hourly steps under a day
     * grouping give 24 fillers for an empty day. The filler type is chosen as follows: zero
     * numeric when needsToProcessFillGaps is set; otherwise, if the request fills gaps, zero
     * numeric with a RAW field and BLANK without one; otherwise no filler is added.
     */
    private List<FieldValue> fillGaps(ViewRequest request, ViewField viewField, ZoneId requestZoneId,
                                Multimap<DateAggregationGroup, FieldValue> groupedValues, DateAggregationType usedAggregationUnit,
                                List<ViewField> dateAggregationFields, Set<Item> itemSet, boolean needsToProcessFillGaps) {
        var containsRawDateField = containsRawDateField(request);
        List<FieldValue> intervals = Lists.newArrayList();
        ChronoUnit timeUnit = DateAggregationType.mapDateAggregationToChronoUnit(usedAggregationUnit);
        ZonedDateTime startDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(request.getStartTs(viewField)), requestZoneId);
        ZonedDateTime endDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(request.getEndTs(viewField)), requestZoneId);

        ZonedDateTime currentDate = startDate;
        // One mutable probe value is reused for key computation only; it is never stored in the
        // map.
        FieldValue timeValue = new FieldValue((Item) null, FieldType.BLANK, null, 0);
        while (currentDate.isBefore(endDate)) {
            long currentTs = currentDate.toInstant().toEpochMilli();
            timeValue.setTs(currentTs);
            var groupKey = getGroupKeyFromFieldValue(timeValue, dateAggregationFields, request);
            // The date advances before the lookup, but currentTs keeps the step's start. For
            // example, with start 00:00, end 03:00 and HOUR, the steps are 00:00, 01:00 and 02:00.
            currentDate = currentDate.plus(1, timeUnit);
            // Multimap.get returns an empty view rather than null for an absent key.
            Collection<FieldValue> valuesByGroupKey = groupedValues.get(groupKey);
            if (valuesByGroupKey.isEmpty()) {
                if (needsToProcessFillGaps) {
                    intervals.add(new FieldValue(itemSet, FieldType.NUMERIC, 0, currentTs));
                } else if (request.isFillGap()) {
                    if (containsRawDateField) {
                        intervals.add(new FieldValue(itemSet, FieldType.NUMERIC, 0, currentTs));
                    } else {
                        intervals.add(new FieldValue(itemSet, FieldType.BLANK, null, currentTs));
                    }
                }
            }
        }

        for (var interval : intervals) {
            // The key is recomputed from the filler's own timestamp, which matches the step key,
            // and empty keys are skipped just as real values are.
            var groupKey = getGroupKeyFromFieldValue(interval, dateAggregationFields, request);

            if (groupKey.getKeys().size() > 0) {
                groupedValues.put(groupKey, interval);
            }
        }

        return intervals;
    }

    /**
     * Turns the State's span into consecutive boundaries and emits one NUMERIC value per pair,
     * stamped at the pair's start, with the gap in milliseconds as its value. For example, a state
     * from 10:00 to 12:15, with hourly steps landing on 11:00, 12:00 and 13:00, yields durations
     * of 60, 60 and 15 minutes.
     */
    private List<FieldValue> splitStatesToIntervals(FieldValue value, DateAggregationType minDateAggregation, ZoneId requestZoneId) {
        State state = (State) value.getInnerObject();
        List<Long> intervalsTs = prepareTimeIntervals(state.getStartTs(), state.getEndTs(), minDateAggregation, requestZoneId);

        List<FieldValue> intervals = Lists.newArrayList();
        for (int i = 0; i < intervalsTs.size() - 1; i++) {
            long currentTs = intervalsTs.get(i);
            long duration = intervalsTs.get(i + 1) - intervalsTs.get(i);
            intervals.add(new FieldValue(value.getItems(), FieldType.NUMERIC, duration, currentTs));
        }

        // Fewer than two boundaries, such as a state whose start equals its end, gives no pairs,
        // so the original inner value is kept at the state's start.
        if (intervals.isEmpty()) {
            return Collections.singletonList(new FieldValue(value.getItems(), FieldType.NUMERIC, value.getInnerValue(), state.getStartTs()));
        } else {
            return intervals;
        }
    }

    /**
     * The end is pushed one unit out so that the loop runs past endTs, and Math.min caps the last
     * boundary at endTs. In the 10:00 to 12:15 case, the step at 13:00 is still before 13:15 and
     * is stored as 12:15; an end exactly on 12:00 is stored once, and the loop stops at 13:00.
     */
    private List<Long> prepareTimeIntervals(long startTs, long endTs, DateAggregationType minDateAggregation, ZoneId requestZoneId) {
        List<Long> intervalsTs = Lists.newArrayList();
        ChronoUnit timeUnit = DateAggregationType.mapDateAggregationToChronoUnit(minDateAggregation);
        ZonedDateTime startDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(startTs), requestZoneId);
        ZonedDateTime endDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(endTs), requestZoneId);
        endDate = endDate.plus(1, timeUnit);

        ZonedDateTime currentDate = startDate;
        while (currentDate.isBefore(endDate)) {
            long currentTs = currentDate.toInstant().toEpochMilli();
            intervalsTs.add(Math.min(endTs, currentTs));
            currentDate = DateAggregationType.extendedTruncateTo(currentDate.plus(1, timeUnit), timeUnit);
        }

        return intervalsTs;
    }

    /**
     * Builds one STRING entry per date field that yields a non-null group string, tied to the
     * value's items; fields yielding null are left out of the key.
     */
    private DateAggregationGroup getGroupKeyFromFieldValue(FieldValue interval, List<ViewField> dateAggregationFields, ViewRequest request) {
        var groupKey = new DateAggregationGroup();
        for (ViewField aggregationField : dateAggregationFields) {
            String groupValue = applyGroupFunc(aggregationField, interval,
                    request.getDatePickerConfig(), request.getZoneId());
            if (groupValue != null) {
                groupKey.getKeys().put(aggregationField,
                        new FieldValue(interval.getItems(), FieldType.STRING, groupValue));
            }
        }
        return groupKey;
    }

    /**
     * Non-RAW fields format the timestamp with their own grouping and return null for a zero
     * timestamp. RAW fields use the date picker's rangeBy unit and amount to truncate, and a blank
     * or unrecognised rangeBy falls back to the grouping's own formatting.
     */
    private String applyGroupFunc(ViewField dateAggField, FieldValue value, DatePickerConfig datePicker, ZoneId zoneId) {
        if (dateAggField.getDateGrouping() != DateAggregationType.RAW) {
            if (value.getTs() == 0) {
                return null;
            }
            String apply = dateAggField.getDateGrouping().apply(value.getTs(), zoneId);
            return apply;
        }

        String rangeBy = datePicker.getRangeBy();
        int rangeByAmount = datePicker.getRangeByAmount();
        if (StringUtils.isNoneBlank(rangeBy)) {
            if ("minute".equals(rangeBy)) {
                return DateFormatUtil.truncateMinute(value.getTs(), rangeByAmount, zoneId);
            } else if ("hour".equals(rangeBy)) {
                return DateFormatUtil.truncateHour(value.getTs(), rangeByAmount, zoneId);
            } else if ("day".equals(rangeBy)) {
                return DateFormatUtil.truncateDay(value.getTs(), rangeByAmount, zoneId);
            } else if ("week".equals(rangeBy)) {
                return DateFormatUtil.truncateWeek(value.getTs(), rangeByAmount, zoneId);
            } else if ("month".equals(rangeBy)) {
                return DateFormatUtil.truncateMonth(value.getTs(), rangeByAmount, zoneId);
            }
        }

        return dateAggField.getDateGrouping().apply(value.getTs(), zoneId);
    }

}
