/*
 * Builds synthetic values to fill time gaps between two neighbouring field values, one value per
 * gap, each stamped at the gap's midpoint. resolveGap validates the neighbours, substitutes the
 * present neighbour for a missing one, then dispatches on the fill strategy to a resolver. Each
 * resolver maps the midpoint stream to new FieldValues that share the neighbours' items. Resolvers
 * either emit a fixed value (blank, zero, left, right, min, max, average) or interpolate linearly
 * by timestamp. The timestamp stream can be used only once, so exactly one resolver consumes it
 * per call.
 */
package org.evriren.trendz.service.view.proto;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import static java.util.stream.Collectors.toList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.service.cache.TimeRange;

@Service
public class GapSolveService {

    private static final Logger log = LoggerFactory.getLogger(GapSolveService.class);

    // Check for nulls and matching items, fieldType
    public List<FieldValue> resolveGap(FieldValue left, FieldValue right, List<TimeRange> gaps, FillGapStrategy strategy) {
        // Runs first, so two null neighbours fail with a clear message instead of a
        // NullPointerException at getItems below.
        validateValuesAndMatching(left, right);

        // With one neighbour missing, both sides become the present one. MIN, MAX, AVG, LEFT,
        // RIGHT and LINEAR then all reduce to repeating its value.
        FieldValue notNullValue = left == null ? right : left;
        if (left == null || right == null) {
            left = notNullValue;
            right = notNullValue;
        }

        Set<Item> items = notNullValue.getItems();
        FieldType fieldType = notNullValue.getFieldType();
        // Midpoints use integer division: a gap from 1000 to 2001 yields 1500. The stream is lazy
        // and is evaluated only when a resolver collects it.
        Stream<Long> timestampStream = gaps.stream().map(gap -> (gap.getStartTs() + gap.getEndTs()) / 2);

        switch (strategy) {
            case BLANK:
                return resolveBlank(items, fieldType, timestampStream, left, right);
            case ZERO:
                return resolveZero(items, fieldType, timestampStream, left, right);
            case MIN:
                return resolveMin(items, fieldType, timestampStream, left, right);
            case MAX:
                return resolveMax(items, fieldType, timestampStream, left, right);
            case AVG:
                return resolveAvg(items, fieldType, timestampStream, left, right);
            case LEFT:
                return resolveLeft(items, fieldType, timestampStream, left, right);
            case RIGHT:
                return resolveRight(items, fieldType, timestampStream, left, right);
            case LINEAR:
                return resolveLinear(items, fieldType, timestampStream, left, right);
            default:
                throw new IllegalArgumentException("Unsupported fill gap strategy: " + strategy);
        }
    }

    /**
     * Items are compared with Set.equals, so order does not matter but both sides must hold the
     * same items.
     */
    private void validateValuesAndMatching(FieldValue left, FieldValue right) {
        if (left == null && right == null) {
            throw new IllegalStateException("Neighboring values are null!");
        }
        if (left != null && right != null) {
            if (left.getFieldType() != right.getFieldType()) {
                throw new IllegalStateException("Neighboring values are not matching by field type: left = [" +
                        left.getFieldType() + "], right = [" + right.getFieldType() + "]");
            }
            if (!left.getItems().equals(right.getItems())) {
                throw new IllegalStateException("Neighboring values are not matching by items: left = " +
                        left.getItems() + ", right = " + right.getItems());
            }
        }

    }

    private List<FieldValue> resolveBlank(Set<Item> items, FieldType fieldType, Stream<Long> timestampStream, FieldValue left, FieldValue right) {
        // Emits values typed BLANK with a null inner value, whatever the neighbours' field type.
        return timestampStream.map(ts -> new FieldValue(items, FieldType.BLANK, null, ts)).collect(toList());
    }

    private List<FieldValue> resolveZero(Set<Item> items, FieldType fieldType, Stream<Long> timestampStream, FieldValue left, FieldValue right) {
        Object zeroValue;
        // Numeric and date zeros are the Long 0L, whereas MIN, MAX, AVG and LINEAR emit Double
        // values.
        switch (fieldType) {
            case NUMERIC:
            case DATE:
                zeroValue = 0L;
                break;
            case STRING:
                zeroValue = "";
                break;
            case BOOLEAN:
                zeroValue = false;
                break;
            default:
                throw new IllegalStateException("Unsupported field type for ZERO gap strategy: " + fieldType);
        }
        return timestampStream.map(ts -> new FieldValue(items, fieldType, zeroValue, ts)).collect(toList());
    }

    private List<FieldValue> resolveMin(Set<Item> items, FieldType fieldType, Stream<Long> timestampStream, FieldValue left, FieldValue right) {
        // MIN, MAX, AVG and LINEAR require Number inner values; a null or non-numeric neighbour
        // value throws here.
        double l = ((Number) left.getInnerValue()).doubleValue();
        double r = ((Number) right.getInnerValue()).doubleValue();
        double minValue = Math.min(l, r);
        return timestampStream.map(ts -> new FieldValue(items, fieldType, minValue, ts)).collect(toList());
    }

    private List<FieldValue> resolveMax(Set<Item> items, FieldType fieldType, Stream<Long> timestampStream, FieldValue left, FieldValue right) {
        double l = ((Number) left.getInnerValue()).doubleValue();
        double r = ((Number) right.getInnerValue()).doubleValue();
        double maxValue = Math.max(l, r);
        return timestampStream.map(ts -> new FieldValue(items, fieldType, maxValue, ts)).collect(toList());
    }

    private List<FieldValue> resolveAvg(Set<Item> items, FieldType fieldType, Stream<Long> timestampStream, FieldValue left, FieldValue right) {
        double l = ((Number) left.getInnerValue()).doubleValue();
        double r = ((Number) right.getInnerValue()).doubleValue();
        // Example: neighbours 4 and 7 fill every gap with 5.5.
        double avgValue = (l + r) / 2;
        return timestampStream.map(ts -> new FieldValue(items, fieldType, avgValue, ts)).collect(toList());
    }

    private List<FieldValue> resolveLeft(Set<Item> items, FieldType fieldType, Stream<Long> timestampStream, FieldValue left, FieldValue right) {
        // LEFT and RIGHT copy the neighbour's inner value object as is, keeping its original type.
        return timestampStream.map(ts -> new FieldValue(items, fieldType, left.getInnerValue(), ts)).collect(toList());
    }

    private List<FieldValue> resolveRight(Set<Item> items, FieldType fieldType, Stream<Long> timestampStream, FieldValue left, FieldValue right) {
        return timestampStream.map(ts -> new FieldValue(items, fieldType, right.getInnerValue(), ts)).collect(toList());
    }

    private List<FieldValue> resolveLinear(Set<Item> items, FieldType fieldType, Stream<Long> timestampStream, FieldValue left, FieldValue right) {
        double l = ((Number) left.getInnerValue()).doubleValue();
        double r = ((Number) right.getInnerValue()).doubleValue();
        long lTs = left.getTs();
        long rTs = right.getTs();
        return timestampStream.map(ts -> {
            // Equal neighbour values short-circuit. This also covers the single-neighbour case,
            // where both timestamps are equal and the formula below would compute 0.0 / 0.0 = NaN.
            if (Double.compare(l, r) == 0) {
                return new FieldValue(items, fieldType, l, ts);
            } else {
                // Example: l=10 at lTs=0 and r=20 at rTs=100, with midpoint ts=25, gives 10 +
                // 10*25/100 = 12.5. Midpoints outside the neighbours' span extend the same line.
                double value = l + (r - l) * (ts - lTs) / (rTs - lTs);
                return new FieldValue(items, fieldType, value, ts);
            }
        }).collect(toList());
    }

}
