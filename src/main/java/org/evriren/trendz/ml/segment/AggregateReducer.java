/*
 * Resamples multi-field points onto a uniform time grid. The span from the earliest to the latest
 * timestamp is cut into equal windows. In each window, each requested field's non-null values are
 * collapsed by the chosen aggregation into one point stamped with the window start.
 */
package org.evriren.trendz.ml.segment;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.DoubleStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.ml.domain.ComplexTsPoint;
import org.evriren.trendz.ml.domain.MlProperties;

@Component
public class AggregateReducer {

    private static final Logger log = LoggerFactory.getLogger(AggregateReducer.class);

    public List<ComplexTsPoint> reduce(List<ComplexTsPoint> original, Set<UUID> fieldIds, int requiredSize, MlProperties.FeatureAggregation aggregation) {
        List<ComplexTsPoint> aggregated = Lists.newArrayList();


        // An empty input gives 0 for both bounds, so the loop still runs once and returns one
        // point at ts 0.
        long maxTs = original.stream().mapToLong(ComplexTsPoint::getTs).max().orElse(0L);
        long minTs = original.stream().mapToLong(ComplexTsPoint::getTs).min().orElse(0L);

        // a zero step would never advance the window loop
        long stepMs = Math.max(1L, (maxTs - minTs) / requiredSize);

        // The bound is inclusive and the step is floored, so the result can exceed requiredSize:
        // minTs 0, maxTs 1005 and requiredSize 10 give stepMs 100 and 11 windows, the last being
        // [1000,1100). A requiredSize of 0 throws ArithmeticException.
        for (long windowStartTs = minTs; windowStartTs <= maxTs; windowStartTs += stepMs) {

            long finalWindowStartTs = windowStartTs;

            Map<UUID, Double> valueMap = new HashMap<>();
            for (UUID fieldId : fieldIds) {
                // The half-open range puts each point in exactly one window, and points lacking
                // the field or holding null for it are skipped.
                DoubleStream doubleStream = original.stream()
                        .filter(r -> r.getTs() >= finalWindowStartTs && r.getTs() < finalWindowStartTs + stepMs)
                        .map(cp -> cp.getValues().get(fieldId))
                        .filter(Objects::nonNull)
                        .mapToDouble(d -> d);

                double aggValue = aggregate(doubleStream, aggregation);

                valueMap.put(fieldId, aggValue);
            }

            ComplexTsPoint aggRec = new ComplexTsPoint(windowStartTs, valueMap);
            aggregated.add(aggRec);
        }

        return aggregated;
    }

    /**
     * Each aggregation yields 0 for a window with no values.
     */
    private double aggregate(DoubleStream doubleStream, MlProperties.FeatureAggregation agg) {
        switch (agg) {
            case SUM:
                return doubleStream.sum();
            case AVG:
                return doubleStream.average().orElse(0);
            case MIN:
                return doubleStream.min().orElse(0);
            case MAX:
                return doubleStream.max().orElse(0);
            case COUNT:
                return doubleStream.count();
            default:
                throw new TrendzInternalException("Aggregation not supported: " + agg);
        }
    }

}
