/*
 * Splits a millisecond time range into TelemetryPartitionQuery pieces for one telemetry request.
 * buildPartitionQueries picks one of four outcomes: a single aggregated query, a single raw query,
 * calendar-aligned partitions from buildPartitions, or a raw fallback. buildPartitions cuts the
 * range at each boundary of the time unit in the request's zone and merges neighbouring pieces of
 * equal length. It then hands any piece holding more than 500 steps to splitBigIntervals. The
 * class keeps no mutable state; its limits are static constants.
 */
package org.evriren.trendz.service.provider;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;

@Service
public class PartitionBuilder {

    private static final Logger log = LoggerFactory.getLogger(PartitionBuilder.class);

    /**
     * Aggregations that may be partitioned by time. NONE and LATEST are absent: LATEST is handled
     * before this set is checked, and NONE with a time unit ends in the raw fallback.
     */
    private static final Set<FieldAggregation> allowedAggregations = Sets.newHashSet(
            FieldAggregation.SUM,
            FieldAggregation.MAX,
            FieldAggregation.MIN,
            FieldAggregation.COUNT,
            FieldAggregation.AVG
    );
    /**
     * Largest number of interval steps one partition may hold before splitBigIntervals breaks it
     * up.
     */
    private static final int maxQueryCount = 500;

    public List<TelemetryPartitionQuery> buildPartitionQueries(long startTs,
                                                               long endTs,
                                                               FieldAggregation fieldAggregation,
                                                               DateAggregationType timeAggregation,
                                                               ZoneId requestZoneId,
                                                               boolean useOneSingleRawPartition) {

        // Stays null when no time aggregation is given, which selects one of the single-query
        // branches below.
        ChronoUnit timeUnit = null;
        if (timeAggregation != null) {
            timeUnit = DateAggregationType.mapDateAggregationToChronoUnit(timeAggregation);
        }

        // LATEST, or no time unit without a raw request, becomes one query whose interval spans
        // the whole range. For example, 1000 to 61000 gives interval 60000, so the range forms a
        // single bucket.
        if ((fieldAggregation == FieldAggregation.LATEST) || (timeUnit == null && !useOneSingleRawPartition)) {
            return Lists.newArrayList(new TelemetryPartitionQuery(startTs, endTs, endTs - startTs, this.toStrAgg(fieldAggregation)));
        }

        // Raw data is requested with interval 0 and aggregation NONE, whatever fieldAggregation
        // is.
        if (useOneSingleRawPartition) {
            return Lists.newArrayList(new TelemetryPartitionQuery(startTs, endTs, 0, "NONE"));
        }

        // Only the five listed aggregations combined with a loadable time type are split by
        // calendar unit.
        if (allowedAggregations.contains(fieldAggregation) &&
                !DateAggregationType.isNotLoadableAggregationType(timeAggregation)) {
            return buildPartitions(startTs, endTs, timeUnit, maxQueryCount, requestZoneId, fieldAggregation);
        }
        // Any other combination, such as NONE with a time unit, gets one raw query.
        log.warn("Partition builder uses default behavior because of undefined conditions.");
        return Collections.singletonList(new TelemetryPartitionQuery(startTs, endTs, 0, "NONE"));
    }


    private List<TelemetryPartitionQuery> buildPartitions(long startTs,
                                                          long endTs,
                                                          TemporalUnit truncateUnit,
                                                          int maxIntervalCount,
                                                          ZoneId requestZoneId,
                                                          FieldAggregation fieldAggregation) {

        // Both ends are placed in the request's zone so that truncation follows local calendar
        // boundaries rather than UTC ones.
        ZonedDateTime startDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(startTs), requestZoneId);
        ZonedDateTime endDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(endTs), requestZoneId);

        ZonedDateTime truncatedStart = DateAggregationType.extendedTruncateTo(startDate, truncateUnit);
        ZonedDateTime truncatedEnd = DateAggregationType.extendedTruncateTo(endDate, truncateUnit);

        // Cut points in epoch millis are the exact start, each unit boundary after the truncated
        // start up to the truncated end, and the exact end when it is not on a boundary. For
        // example, in UTC with HOURS, 10:30 to 14:00 gives 10:30, 11:00, 12:00, 13:00 and 14:00.
        List<Long> ranges = Lists.newArrayList();

        ranges.add(startTs);
        ZonedDateTime nextTruncatedDate;
        // The loop ends only when stepping one unit at a time lands exactly on truncatedEnd.
        for (ZonedDateTime currentTruncatedTime = truncatedStart; !currentTruncatedTime.equals(truncatedEnd); currentTruncatedTime = nextTruncatedDate) {
            nextTruncatedDate = currentTruncatedTime.plus(1, truncateUnit);
            long nextTruncatedDateTs = nextTruncatedDate.toInstant().toEpochMilli();
            ranges.add(nextTruncatedDateTs);
        }
        // An end that sits between boundaries adds a last, shorter piece from truncatedEnd to
        // endTs.
        if (!truncatedEnd.equals(endDate)) {
            ranges.add(endTs);
        }

        List<TelemetryPartitionQuery> rawPartitions = Lists.newArrayList();
        Iterator<Long> rangeIterator = ranges.iterator();

        Long previousRange = rangeIterator.next();
        // Starts at -1 so the first piece never matches, which guarantees lastPartition is set
        // before any merge.
        Long previousInterval = -1L;

        // Consecutive ranges of equal length are merged into one partition
        TelemetryPartitionQuery lastPartition = null;
        while (rangeIterator.hasNext()) {
            Long currentRange = rangeIterator.next();
            Long currentInterval = currentRange - previousRange;

            // Equal millisecond lengths extend the previous partition. In the example, 10:30-11:00
            // (30 min) stays alone, while the three one-hour pieces merge into 11:00-14:00 with a
            // one-hour interval. A unit whose length changes, such as a day across a zone offset
            // change, starts a new partition.
            if (currentInterval.equals(previousInterval)) {
                lastPartition.setEndTs(currentRange);
            } else {
                lastPartition = new TelemetryPartitionQuery(previousRange, currentRange,currentInterval, this.toStrAgg(fieldAggregation));
                rawPartitions.add(lastPartition);
            }

            previousRange = currentRange;
            previousInterval = currentInterval;
        }

        List<TelemetryPartitionQuery> partitions = Lists.newArrayList();
        rawPartitions.forEach(rawPartition -> {
            // Step count is length divided by interval using integer division; more than 500 steps
            // triggers splitting.
            if ((rawPartition.getEndTs() - rawPartition.getStartTs()) / rawPartition.getInterval() > maxIntervalCount) {
                partitions.addAll(splitBigIntervals(rawPartition.getStartTs(), rawPartition.getEndTs(), rawPartition.getInterval(), maxIntervalCount, this.toStrAgg(fieldAggregation)));
            } else {
                partitions.add(rawPartition);
            }
        });

        if (log.isTraceEnabled()) {
            partitions.forEach(partition -> log.trace("Partition: {} ", partition));
        }

        return partitions;
    }

    /**
     * Returns the constant's name for the seven listed aggregations and throws
     * IllegalArgumentException for any other constant.
     */
    private String toStrAgg(FieldAggregation aggregation) {
        switch (aggregation) {
            case AVG:
            case MAX:
            case MIN:
            case SUM:
            case COUNT:
            case NONE:
            case LATEST: {
                return aggregation.name();
            }
            default:throw new IllegalArgumentException("Unsupported field aggregation: " + aggregation);
        }
    }

    /**
     * Cuts a range into consecutive queries of at most maxQueries steps each. For example, 0 to
     * 1200 with step 1 and maxQueries 500 gives 0-500, 500-1000 and 1000-1200. The inner loop
     * stops after maxQueries steps or at the first step reaching endTs.
     */
    private List<TelemetryPartitionQuery> splitBigIntervals(long startTs,
                                                            long endTs,
                                                            long step,
                                                            int maxQueries,
                                                            String agg) {

        List<TelemetryPartitionQuery> partitions = Lists.newArrayList();
        long currStart = startTs;
        while (currStart < endTs) {
            int stepsCount = 0;
            long currEnd = currStart;
            while (stepsCount < maxQueries && currEnd < endTs) {
                currEnd += step;
                stepsCount += 1;
            }

            partitions.add(new TelemetryPartitionQuery(currStart, currEnd, step, agg));

            currStart = currEnd;
        }
        return partitions;
    }

}
