/*
 * Turns time-series segments into numeric feature vectors, choosing one of two methods from the
 * builder properties. The FEATURE method normalizes each segment's points against the per-field
 * statistics and hands them to TsFeatureExtractor for summary features. The DISTANCE method first
 * shrinks every segment to a fixed number of points with AggregateReducer, normalizes them, and
 * lays the raw values out as one flat vector. Both methods change the given segments in place,
 * setting their features (and, for DISTANCE, their records), and return the same list.
 */
package org.evriren.trendz.ml.features;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.ml.domain.ComplexTsPoint;
import org.evriren.trendz.ml.domain.FeatureStatistic;
import org.evriren.trendz.ml.domain.MlProperties;
import org.evriren.trendz.ml.domain.Segment;
import org.evriren.trendz.ml.segment.AggregateReducer;

@Component
@Slf4j
public class FeatureBuilder {
    @Autowired
    private TsFeatureExtractor featureExtractor;
    @Autowired
    private AggregateReducer aggregateReducer;

    /**
     * Any type other than FEATURE or DISTANCE, including null, ends in TrendzInternalException.
     */
    public List<Segment> buildFeatures(List<Segment> segments, MlProperties.FeatureBuilderProperties properties) {
        if (MlProperties.FeatureBuilderType.FEATURE.equals(properties.getType())) {
            return computeFeatures(segments, properties);
        } else if (MlProperties.FeatureBuilderType.DISTANCE.equals(properties.getType())) {
            return reducePoints(segments, properties.getAggregatedIntervals(), properties.getAgg(), properties);
        } else {
            throw new TrendzInternalException("Unsupported method type " + properties.getType());
        }
    }

    /**
     * Vector length comes from the extractor: five values per field in the statistics map, so the
     * same map gives every segment vectors of equal length.
     */
    private List<Segment> computeFeatures(List<Segment> segments, MlProperties.FeatureBuilderProperties properties) {
        segments.forEach(s -> {
            List<ComplexTsPoint> normalizedPoints = normalizeValues(s.getRecords(), properties.getFieldStatistic());
            double[] features = featureExtractor.extract(normalizedPoints, properties.getFieldStatistic().keySet());
            s.setFeatures(features);
        });
        return segments;
    }

    /**
     * requiredSize is the target point count per segment; the vector for each segment therefore
     * has requiredSize times field-count entries when the reducer returns exactly that many
     * points.
     */
    private List<Segment> reducePoints(List<Segment> segments, int requiredSize, MlProperties.FeatureAggregation aggregation, MlProperties.FeatureBuilderProperties properties) {
        // Field ids are the union over all records of all segments, so every segment is reduced
        // and flattened over the same set even if it lacks some fields.
        Set<UUID> fieldIds = segments.stream().flatMap(s -> s.getRecords().stream()).flatMap(p -> p.getValues().keySet().stream()).collect(Collectors.toSet());

        // All segments are reduced before any is normalized; the records are replaced, so the
        // original points are no longer on the segment afterwards.
        segments.forEach(segment -> {
            List<ComplexTsPoint> reducedPoints = aggregateReducer.reduce(segment.getRecords(), fieldIds, requiredSize, aggregation);
            segment.setRecords(reducedPoints);
        });
        segments.forEach(segment -> {
            List<ComplexTsPoint> normalizedPoints = normalizeValues(segment.getRecords(), properties.getFieldStatistic());
            int i = 0;
            // Values are laid out point-major: with 2 points and fields A and B the vector is
            // [p0.A, p0.B, p1.A, p1.B]. The one fieldIds set is reused for every segment, so its
            // iteration order, and thus each position's meaning, stays the same across segments.
            double[] features = new double[normalizedPoints.size() * fieldIds.size()];
            for (ComplexTsPoint point : normalizedPoints) {
                for (UUID fieldId : fieldIds) {
                    features[i] = point.getValues().get(fieldId);
                    i++;
                }

            }
            segment.setFeatures(features);
        });

        return segments;
    }

    /**
     * Builds new points rather than editing the originals, and each new point holds exactly the
     * fields in the statistics map, with 0 for any the source point lacks. Example: min 0, max 10,
     * avg 4 and x 9 give (9 - 4) / 10 = 0.5.
     */
    private List<ComplexTsPoint> normalizeValues(List<ComplexTsPoint> original, Map<UUID, FeatureStatistic> fieldStatistic) {
        List<ComplexTsPoint> normalizedPoints = original.stream().map(r -> {
            ComplexTsPoint newPoint = new ComplexTsPoint();
            newPoint.setTs(r.getTs());
            for (Map.Entry<UUID, FeatureStatistic> entry : fieldStatistic.entrySet()) {
                UUID fieldId = entry.getKey();
                FeatureStatistic stats = entry.getValue();
                Double originalValue = r.getValues().get(fieldId);
                double normalisedValue = 0;
                if (originalValue != null) {
                    double range = stats.getMax() - stats.getMin();
                    //mean normalization: (x - avg) / (max - min); a constant field stays at 0
                    normalisedValue = range != 0 ? (originalValue - stats.getAvg()) / range : 0;
                }
                newPoint.getValues().put(fieldId, normalisedValue);
            }
            return newPoint;
        }).collect(Collectors.toList());
        return normalizedPoints;
    }
}
