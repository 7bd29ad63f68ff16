/*
 * Fills empty time buckets in a series of field values according to a FillGapStrategy. process
 * sorts values by timestamp and checks three things: that all share one field type, that the type
 * suits the strategy, and that they lie within [startTs, endTs). It splits that span into
 * unit-sized TimeRanges and pairs each range with the values inside it. Each run of empty ranges
 * goes to GapSolveService with the nearest value before and after it, and the solved points are
 * inserted where the run was, between the original values.
 */
package org.evriren.trendz.service.view.proto;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.DateAggregationUnit;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.exception.BadConfiguredTaskException;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.service.cache.TimeRange;

@Service
public class FillGapService {

    private static final Logger log = LoggerFactory.getLogger(FillGapService.class);

    /**
     * Receives the left neighbour, the right neighbour (null for a trailing run), the run of empty
     * ranges and the strategy.
     */
    private GapSolveService gapSolveService;

    @Autowired
    public FillGapService(GapSolveService gapSolveService) {
        this.gapSolveService = gapSolveService;
    }

    public List<FieldValue> process(List<FieldValue> fieldValues, long startTs, long endTs, ZoneId requestZoneId, FillGapSettings settings) {
        // An empty list, or a single BLANK value, is returned as the same list without validation.
        if (fieldValues.isEmpty() || (fieldValues.size() == 1 && fieldValues.get(0).getFieldType() == FieldType.BLANK)) {
            return fieldValues;
        }
        // Sorting is required because groupValuesToRanges walks values and ranges together in one
        // forward pass.
        var sortedValues = fieldValues.stream()
                .sorted(Comparator.comparingLong(FieldValue::getTs))
                .collect(Collectors.toList());

        validateFieldTypeMonotone(sortedValues);
        // After the uniformity check, the first value's type stands for the whole list.
        validateFieldTypeToProvidedStrategy(sortedValues.get(0).getFieldType(), settings.getFillGapStrategy());
        // Runs on the sorted list, so first and last are the earliest and latest points.
        validateTimeRangeCorresponding(sortedValues, startTs, endTs, requestZoneId);

        List<TimeRange> ranges = getTimeRangesByTimeUnit(startTs, endTs, requestZoneId, settings.getTimeUnit());
        List<Pair<TimeRange, List<FieldValue>>> groupedRangeValues = groupValuesToRanges(sortedValues, ranges);
        List<FieldValue> finalValues = findAndSolveGaps(groupedRangeValues, settings.getFillGapStrategy());
        return finalValues;
    }


    private void validateFieldTypeMonotone(List<FieldValue> fieldValues) {
        FieldType fieldType = fieldValues.get(0).getFieldType();
        boolean isMonotone = fieldValues.stream().map(FieldValue::getFieldType).allMatch(type -> type.equals(fieldType));
        if (!isMonotone) {
            throw new TrendzInternalException("The fields have different field type during fill gaps!");
        }
    }

    /**
     * STRING and BOOLEAN only accept BLANK, LEFT and RIGHT, and every other strategy throws; any
     * type not listed throws as well.
     */
    private void validateFieldTypeToProvidedStrategy(FieldType fieldType, FillGapStrategy strategy) {
        switch (fieldType) {
            case BLANK:
            case NUMERIC:
            case DATE:
                return;
            case STRING:
            case BOOLEAN: {
                if (Set.of(FillGapStrategy.BLANK, FillGapStrategy.LEFT, FillGapStrategy.RIGHT).contains(strategy)) {
                    return;
                }
                throw new BadConfiguredTaskException("Unsupported field type for given strategy, type = [" + fieldType + "], strategy = ["+ strategy +"]");
            }
            default:
                throw new BadConfiguredTaskException("Unsupported field type: " + fieldType);
        }
    }

    /**
     * Start is inclusive and end exclusive: a point stamped exactly at endTs fails.
     */
    private void validateTimeRangeCorresponding(List<FieldValue> fieldValues, long startTs, long endTs, ZoneId requestZoneId) {
        FieldValue first = fieldValues.get(0);
        FieldValue last = fieldValues.get(fieldValues.size() - 1);
        if (first.getTs() >= startTs && endTs > last.getTs()) {
            return;
        } else {
            throw new TrendzInternalException("The provided data does not corresponding to given time range: \n" +
                    "range start = " + startTs + " [" + ZonedDateTime.ofInstant(Instant.ofEpochMilli(startTs), requestZoneId) + "] \n" +
                    "range end = " + endTs + " [" + ZonedDateTime.ofInstant(Instant.ofEpochMilli(endTs), requestZoneId) + "] \n" +
                    "first point time = " + first.getTs() + " [" + ZonedDateTime.ofInstant(Instant.ofEpochMilli(first.getTs()), requestZoneId) + "] \n" +
                    "last point time = " + last.getTs() + " [" + ZonedDateTime.ofInstant(Instant.ofEpochMilli(last.getTs()), requestZoneId) + "] \n"
            );
        }
    }





    /**
     * Snaps both ends with extendedTruncateTo, extends the end by one unit and cuts the span into
     * one-unit ranges. It then trims the first range to start no earlier than startTs and the last
     * to end no later than endTs. For example, with hourly units, if 10:30 snaps to 10:00 and the
     * end is 13:00, the ranges become 10:30-11, 11-12, 12-13, and a 13-13 range that is then
     * removed.
     */
    private List<TimeRange> getTimeRangesByTimeUnit(long startTs, long endTs,
                                                    ZoneId requestZoneId, DateAggregationUnit fillGapTimeUnit) {
        ChronoUnit timeUnit = DateAggregationUnit.mapAggregationUnitToChronoUnit(fillGapTimeUnit);
        ZonedDateTime startDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(startTs), requestZoneId);
        ZonedDateTime endDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(endTs), requestZoneId);
        startDate = DateAggregationType.extendedTruncateTo(startDate, timeUnit);
        endDate = DateAggregationType.extendedTruncateTo(endDate, timeUnit).plus(1, timeUnit);

        List<TimeRange> result = new ArrayList<>();
        ZonedDateTime currentTime = startDate;
        ZonedDateTime nextTime;
        // The loop stops only on exact equality, so stepping from the snapped start must land
        // exactly on the snapped end.
        while (!currentTime.equals(endDate)) {
            nextTime = currentTime.plus(1, timeUnit);
            long currentTimeTs = currentTime.toInstant().toEpochMilli();
            long nextTimeTs = nextTime.toInstant().toEpochMilli();
            result.add(new TimeRange(currentTimeTs, nextTimeTs));
            currentTime = nextTime;
        }
        // apply trim for edges
        TimeRange first = result.get(0);
        TimeRange last = result.get(result.size() - 1);
        first.setStartTs(Math.max(startTs, first.getStartTs()));
        last.setEndTs(Math.min(endTs, last.getEndTs()));

        // A zero-length last range is dropped unless it is the only range.
        if (last.getStartTs() == last.getEndTs() && result.size() > 1) {
            result.remove(result.size() - 1);
        }

        return result;
    }

    /**
     * Walks sorted values and ranges once. A range's values are closed off when a value at or past
     * its end appears, so a value before the first range falls into it. The first next() call
     * needs a non-empty list. For example, with ranges [0,10), [10,20) and [20,30) and values 3, 5
     * and 25, the result is r0 with [3,5], r1 with nothing and r2 with [25], the last added by the
     * final flush.
     */
    private List<Pair<TimeRange, List<FieldValue>>> groupValuesToRanges(List<FieldValue> values, List<TimeRange> ranges) {
        List<Pair<TimeRange, List<FieldValue>>> result = new ArrayList<>();
        List<FieldValue> currentRangeValues = new ArrayList<>();

        Iterator<FieldValue> valueIterator = values.iterator();
        FieldValue currentValue = valueIterator.next();
        TimeRange prevRange = null;
        for (TimeRange range : ranges) {
            if (currentValue != null) { // for range with value
                while (true) {
                    if (currentValue == null) break;

                    if (currentValue.getTs() >= range.getEndTs()) {
                        result.add(Pair.of(range, currentRangeValues));
                        currentRangeValues = new ArrayList<>();
                        break;
                    }
                    currentRangeValues.add(currentValue);
                    currentValue = valueIterator.hasNext() ? valueIterator.next() : null;
                }
            } else { // for range without value
                // Once values run out, the previous range's pending values are flushed first so
                // that the output stays in range order.
                if (!currentRangeValues.isEmpty()) {
                    result.add(Pair.of(prevRange, currentRangeValues));
                    currentRangeValues = new ArrayList<>();
                }
                result.add(Pair.of(range, new ArrayList<>()));
            }
            prevRange = range;
        }
        if (!currentRangeValues.isEmpty()) {
            result.add(Pair.of(ranges.get(ranges.size() - 1), currentRangeValues));
        }

        return result;
    }

    /**
     * Collects consecutive empty ranges and resolves them when the next non-empty range arrives.
     * The left neighbour is the last value of the previous non-empty range, or null for a leading
     * run; the right neighbour is the first value of the current range. The same gaps list is
     * cleared and reused after each call, so resolveGap must not keep a reference to it.
     */
    private List<FieldValue> findAndSolveGaps(List<Pair<TimeRange, List<FieldValue>>> groupedRangeValues, FillGapStrategy strategy) {
        List<FieldValue> resultPoints = new ArrayList<>();

        List<TimeRange> gaps = new ArrayList<>();
        FieldValue left = null;
        FieldValue right = null;
        boolean previousWasEmpty = false;
        for (Pair<TimeRange, List<FieldValue>> groupedRangeValue : groupedRangeValues) {
            TimeRange currentTimeRange = groupedRangeValue.getLeft();
            List<FieldValue> currentValueGroup = groupedRangeValue.getRight();
            if (currentValueGroup.isEmpty()) {
                previousWasEmpty = true;
                gaps.add(currentTimeRange);
                continue;
            }
            if (previousWasEmpty) {
                right = currentValueGroup.get(0);
                List<FieldValue> newValues = gapSolveService.resolveGap(left, right, gaps, strategy);
                resultPoints.addAll(newValues);

                gaps.clear();
                previousWasEmpty = false;
            }
            resultPoints.addAll(currentValueGroup);
            left = currentValueGroup.get(currentValueGroup.size() - 1);
        }

        // A trailing run of empty ranges has no right neighbour, so null is passed.
        if (previousWasEmpty) {
            List<FieldValue> newValues = gapSolveService.resolveGap(left, null, gaps, strategy);
            resultPoints.addAll(newValues);
        }

        return resultPoints;
    }




}
