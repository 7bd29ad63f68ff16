/*
 * Scores each segment by its distance to the closest cluster centroid and turns it into a
 * one-point anomaly at the segment's last timestamp. Both public methods reduce their input to
 * centroid value lists plus segments and pass them to extract. extract sorts the segments by start
 * time and picks the nearest centroid under the configured distance measure. It then zeroes scores
 * below a percentile threshold and hands the list to AnomalyJoiner, which merges the points into
 * longer anomalies.
 */
package org.evriren.trendz.ml.anomaly;

import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;

import java.util.Comparator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.trendz.ml.domain.Anomaly;
import org.evriren.trendz.ml.domain.ClusterInfo;
import org.evriren.trendz.ml.domain.ClusterModel;
import org.evriren.trendz.ml.domain.ClusterableSegment;
import org.evriren.trendz.ml.domain.ComplexTsPoint;
import org.evriren.trendz.ml.domain.MlProperties;
import org.evriren.trendz.ml.domain.ScoredPoint;
import org.evriren.trendz.ml.domain.Segment;
import org.evriren.trendz.ml.util.MlUtil;

import static com.google.common.collect.Iterables.getLast;
import static com.google.common.collect.Lists.newArrayList;
import static java.util.stream.Collectors.toList;

@Slf4j
@Component
public class AnomalyExtractor {

    @Autowired
    private AnomalyJoiner anomalyJoiner;

    /**
     * Centroids keep the model's cluster order, and that order fixes the 1-based cluster ids that
     * extract assigns.
     */
    public List<Anomaly> buildAnomalies(ClusterModel model, List<Segment> segments){
        List<List<ScoredPoint>> centroids = model.getClusters().stream().map(ClusterInfo::getCentroid).collect(toList());
        return extract(centroids, segments, model.getProperties());
    }

    /**
     * Centers become ScoredPoints with timestamp 0, since only their values are compared. Segments
     * are gathered from every cluster's members, so each member is rescored against all centers,
     * not only its own.
     */
    public List<Anomaly> buildPrecomputedAnomalies(List<CentroidCluster<ClusterableSegment>> centroids, MlProperties properties) {
        List<List<ScoredPoint>> clusterCentroids = centroids.stream()
                .map(CentroidCluster::getCenter)
                .map(cl -> Doubles.asList(cl.getPoint()).stream().map(d -> new ScoredPoint(0L, d)).collect(toList()))
                .collect(toList());

        List<Segment> segments = centroids.stream().flatMap(c -> c.getPoints().stream())
                .map(cs -> cs.getSegment()).collect(toList());

        return extract(clusterCentroids, segments, properties);
    }

    private List<Anomaly> extract(List<List<ScoredPoint>> centroids, List<Segment> segments, MlProperties properties) {
        // Sorts the caller's list in place, so the list must be mutable and the caller sees the
        // new order.
        segments.sort(Comparator.comparingLong(Segment::getMinTs));
        DistanceMeasure measure = getMeasure(properties);
        List<Anomaly> anomalies = Lists.newArrayList();
        for (Segment segment: segments) {
            // Long.MIN_VALUE marks that no centroid has been seen yet, so the first centroid is
            // always taken, even at a NaN distance. With no centroids, the anomaly keeps cluster
            // id Long.MIN_VALUE and distance Double.MAX_VALUE.
            long nearestClusterId = Long.MIN_VALUE;
            double minDistance = Double.MAX_VALUE;
            long clusterId = 0;
            for (List<ScoredPoint> centroid : centroids) {
                // Ids are 1-based positions in the centroid list: the first centroid is 1, the
                // second is 2.
                clusterId++;
                double [] centerPoints = Doubles.toArray(centroid.stream()
                        .map(ScoredPoint::getS)
                        .collect(toList()));
                double distance = measure.compute(centerPoints, segment.getFeatures());
                // The strict comparison keeps the earlier centroid on a tie.
                if (minDistance > distance || nearestClusterId == Long.MIN_VALUE) {
                    minDistance = distance;
                    nearestClusterId = clusterId;
                }
            }
            Anomaly anomaly = createAnomaly(segment, nearestClusterId, minDistance);
            anomalies.add(anomaly);
        }
        // Zeroing happens before joining, so the joiner already sees low scores as 0 on both the
        // anomaly and its data point.
        computeScoreThreshold(anomalies, properties.getAnomalyExtractProperties());
        log.info("{} anomalies found", anomalies.size());
        return anomalyJoiner.joinAnomalies(anomalies, properties.getAnomalyExtractProperties());
    }

    private Anomaly createAnomaly(Segment segment, long clusterId, double distance) {
        // Guava's getLast throws NoSuchElementException when a segment has no records. Start and
        // end are the same timestamp, so each anomaly has zero length until it is joined.
        ComplexTsPoint lastPoint = getLast(segment.getRecords());
        int score = distanceToScore(distance);
        Anomaly anomaly = new Anomaly();
        anomaly.setItemId(segment.getItemId());
        anomaly.setClusterId(clusterId);
        anomaly.setStartTs(lastPoint.getTs());
        anomaly.setEndTs(lastPoint.getTs());
        anomaly.setScore(score);
        anomaly.setData(newArrayList(new ScoredPoint(lastPoint.getTs(), (double) score)));
        return anomaly;
    }

    private void computeScoreThreshold(List<Anomaly> anomalies,
                                   MlProperties.AnomalyExtractProperties anomalyExtractProperties) {
        double percentile = anomalyExtractProperties.getPercentile();
        // A percentile outside 1..100 falls back to 10.
        if (percentile < 1 || percentile > 100) {
            percentile = 10;
        }
        double [] scores = Doubles.toArray(anomalies.stream().map(Anomaly::getScore).collect(toList()));

        // Keeps the top percent: with percentile 10 the threshold is the 90th percentile of the
        // scores, and anomalies strictly below it are set to 0. A percentile of 100 gives negative
        // infinity, so nothing is zeroed.
        double threshold = percentile >= 100 ? Double.NEGATIVE_INFINITY : new Percentile().evaluate(scores, 100 - percentile);
        anomalies.forEach(a -> {
            if (a.getScore() < threshold) {
                a.setScore(0.0);
                a.getData().forEach(sp -> sp.setS(0.0));
            }
        });
    }

    private DistanceMeasure getMeasure(MlProperties properties) {
        return MlUtil.getMeasure(properties.getAnomalyScoreDistFunc());
    }

    private int distanceToScore(double distance) {
        // Scales by 1000 and truncates toward zero. For example, 0.0437 becomes 43, and any
        // distance under 0.001 becomes 0.
        return (int) (distance * 1000);
    }

}
