/*
 * Summarizes the points of one segment as a flat array of doubles, five per field: the slope and
 * mean square error of a linear fit of value against timestamp, then the maximum, minimum and mean
 * value. Fields are handled in the iteration order of the given set, so callers must pass the same
 * set each time for positions to line up.
 */
package org.evriren.trendz.ml.features;

import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.springframework.stereotype.Component;
import org.evriren.trendz.ml.domain.ComplexTsPoint;

@Component
@Slf4j
public class TsFeatureExtractor {

    public double[] extract(List<ComplexTsPoint> points, Set<UUID> fieldIds) {
        List<Double> features = Lists.newArrayList();
        for (UUID fieldId : fieldIds) {
            List<Double> values = points.stream().map(cp -> cp.getValues().get(fieldId)).collect(Collectors.toList());
            features.addAll(getRegressionFeatures(points, fieldId));
            // On an empty point list max, min and average all fall back to 0.
            features.add(values.stream().mapToDouble(d -> d).max().orElse(0));
            features.add(values.stream().mapToDouble(d -> d).min().orElse(0));
            features.add(values.stream().mapToDouble(d -> d).average().orElse(0));
        }

        return Doubles.toArray(features);
    }

    /**
     * Each point is one (ts, value) sample. The commons-math regression yields NaN slope with
     * fewer than two samples and NaN mean square error with fewer than three, and those NaNs go
     * into the vector unchanged.
     */
    private List<Double> getRegressionFeatures(List<ComplexTsPoint> points, UUID fieldId) {
        List<Double> features = Lists.newArrayList();
        SimpleRegression sr = new SimpleRegression();
        for (ComplexTsPoint record : points) {
            sr.addData(record.getTs(), record.getValues().get(fieldId));
        }
        features.add(sr.getSlope());
        features.add(sr.getMeanSquareError());
        return features;
    }
}
