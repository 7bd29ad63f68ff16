/*
 * Builds one ClusterInfo summary per centroid cluster, numbering clusters 1, 2, 3 and so on in
 * list order. Anomalies are matched to a cluster by comparing their cluster id with that 1-based
 * position, so the anomalies must be numbered against the same list order. Each summary holds the
 * matched anomalies' count, share, total duration and score range. It also holds the centroid
 * coordinates, a sample of about twenty member segments and a 20-bin histogram of anomaly scores.
 */
package org.evriren.trendz.ml.cluster;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Doubles;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.random.EmpiricalDistribution;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.ml.domain.Anomaly;
import org.evriren.trendz.ml.domain.ClusterInfo;
import org.evriren.trendz.ml.domain.ClusterableSegment;
import org.evriren.trendz.ml.domain.ScoredPoint;

@Component
public class ClusterInfoBuilder {

    private static final Logger log = LoggerFactory.getLogger(ClusterInfoBuilder.class);

    public List<ClusterInfo> build(List<CentroidCluster<ClusterableSegment>> centroids, List<Anomaly> anomalies) {
        List<ClusterInfo> result = Lists.newArrayList();
        new HashSet<>();
        long clusterId = 0;
        for (CentroidCluster<ClusterableSegment> centroid : centroids) {
            clusterId++;
            ClusterInfo info = new ClusterInfo();
            info.setClusterId(clusterId);
            long finalClusterId = clusterId;
            List<Anomaly> clusterAnomalies = anomalies.stream().filter(a -> a.getClusterId() == finalClusterId).collect(Collectors.toList());
            info.setSegmentsCount(clusterAnomalies.size());
            // The percent is an integer and is truncated, so 7 of 30 anomalies gives 700 / 30 =
            // 23. With no anomalies at all it is 0, which avoids a division by zero.
            info.setSegmentsPercent(anomalies.size() > 0 ? (clusterAnomalies.size() * 100) / anomalies.size() : 0);
            // The duration is the sum of each anomaly's own span, so two anomalies covering the
            // same time both count toward it.
            long duration = clusterAnomalies.stream().mapToLong(a -> a.getEndTs() - a.getStartTs()).sum();
            info.setDurationMs(duration);
            // A cluster with no matched anomalies reports 0 for both its min score and its max
            // score.
            double minScore = clusterAnomalies.stream().mapToDouble(Anomaly::getScore).min().orElse(0);
            double maxScore = clusterAnomalies.stream().mapToDouble(Anomaly::getScore).max().orElse(0);
            info.setMinScore(minScore);
            info.setMaxScore(maxScore);
            double[] centerPoints = centroid.getCenter().getPoint();
            // One counter numbers the coordinates 1..n for the centroid and for every example; it
            // is reset before each example.
            AtomicInteger index = new AtomicInteger();
            List<ScoredPoint> centroidPoints = Doubles.asList(centerPoints).stream().map(d -> new ScoredPoint(index.incrementAndGet(), d)).collect(Collectors.toList());
            info.setCentroid(centroidPoints);
            Map<UUID, List<ScoredPoint>> examples = Maps.newHashMap();
            int j = 0;
            // The sampling step aims at roughly 20 examples. With 45 points the step is 2, so
            // indices 0, 2, …, 44 give 23 examples. With fewer than 20 points the step is 0, and
            // every point is kept.
            int jStep = centroid.getPoints().size() / 20;
            for (ClusterableSegment segment : centroid.getPoints()) {
                if (jStep == 0 || j % jStep == 0) {
                    index.set(0);
                    List<ScoredPoint> coordinates = Doubles.asList(segment.getPoint()).stream().map(d -> new ScoredPoint(index.incrementAndGet(), d)).collect(Collectors.toList());
                    // Each sampled segment is stored under a newly generated id rather than under
                    // a segment key.
                    examples.put(TimeStampUUIDGenerator.generateId(), coordinates);
                }
                j++;
            }
            info.setClusterExamples(examples);
            double[] data = clusterAnomalies.stream().mapToDouble(a -> a.getScore()).toArray();
            // The 20 bins span the range from the lowest to the highest anomaly score in this
            // cluster.
            EmpiricalDistribution distribution = new EmpiricalDistribution(20);
            distribution.load(data);
            List<ScoredPoint> histogram = Lists.newArrayList();
            for (SummaryStatistics binStat : distribution.getBinStats()) {
                // An empty bin reports a NaN min and is left out, so the histogram can have fewer
                // than 20 entries.
                if(!Double.isNaN(binStat.getMin())) {
                    // Each entry pairs the bin's smallest score, truncated to a long, with the
                    // bin's count. A bin whose lowest score is 3.7 appears at x = 3, and all
                    // scores below 1 map to 0.
                    histogram.add(new ScoredPoint((long)binStat.getMin(), (double) binStat.getN()));             
                }
            }
            info.setHistogram(histogram);
            result.add(info);
        }
        return result;
    }
}
