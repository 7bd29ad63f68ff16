/*
 * Merges per-item point anomalies into longer anomalies. For each item, anomalies are walked in
 * start-time order and kept in one group while consecutive ones stay in the same score band, below
 * 0.1 or at least 0.1. They must also lie within three days of each other and share a cluster,
 * unless cluster joining is enabled. join collapses each group into one anomaly that spans its
 * points. Results scoring at most 0.001, or lasting no longer than the configured minimum, are
 * dropped.
 */
package org.evriren.trendz.ml.anomaly;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import org.evriren.trendz.ml.domain.Anomaly;
import org.evriren.trendz.ml.domain.MlProperties;
import org.evriren.trendz.ml.domain.ScoredPoint;

import static com.google.common.collect.Lists.newArrayList;
import static java.util.Comparator.comparingDouble;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

@Slf4j
@Component
public class AnomalyJoiner {

    public List<Anomaly> joinAnomalies(List<Anomaly> anomalies, MlProperties.AnomalyExtractProperties anomalyExtractProperties) {

        // Items are iterated from a set, so the output is grouped by item in no fixed item order;
        // each item's list is re-sorted below.
        anomalies.sort(comparingDouble(Anomaly::getStartTs));
        List<Anomaly> joinedAnomalies = newArrayList();
        // Scores from AnomalyExtractor are whole numbers, so "below 0.1" there means a zeroed
        // score.
        double joinThreshold = 0.1;
        long joinMaxGap = TimeUnit.DAYS.toMillis(3);

        for (UUID itemId : anomalies.stream().map(Anomaly::getItemId).collect(toSet())) {

            List<Anomaly> forJoin = newArrayList();
            Anomaly prev = null;
            boolean isLowScore = false;

            List<Anomaly> itemAnomalies = anomalies.stream()
                    .filter(a -> a.getItemId().equals(itemId)).collect(toList());
            itemAnomalies.sort(comparingDouble(Anomaly::getStartTs));

            for (Anomaly anomaly: itemAnomalies) {
                // The first anomaly of an item sets the band and starts the first group.
                if (prev == null) {
                    isLowScore = anomaly.getScore() < joinThreshold;
                } else if ((anomaly.getScore() < joinThreshold && isLowScore)
                        || (anomaly.getScore() >= joinThreshold && !isLowScore)) {

                    boolean overlaps = false;
                    // Also true for any gap under three days, negative gaps included. For example,
                    // a previous end on day 1 and a start on day 3.5 give a 2.5-day gap, so they
                    // are joined.
                    if ((prev.getEndTs() >= anomaly.getStartTs() &&
                            prev.getEndTs() <= anomaly.getEndTs()) ||
                            anomaly.getStartTs() - prev.getEndTs() < joinMaxGap ) {
                        overlaps = true;
                    }
                    if ((prev.getClusterId() == anomaly.getClusterId() ||
                            anomalyExtractProperties.isJoinClusters()) && overlaps) {
                        // do nothing. merge anomalies below
                    } else {
                        // join previous anomalies
                        joinedAnomalies.add(join(forJoin));
                        forJoin.clear();

                        isLowScore = anomaly.getScore() < joinThreshold;
                    }

                } else {
                    // join previous anomalies
                    joinedAnomalies.add(join(forJoin));
                    forJoin.clear();

                    isLowScore = anomaly.getScore() < joinThreshold;
                }
                // Set after any flush, so the current anomaly opens the next group.
                prev = anomaly;
                forJoin.add(anomaly);
            }
            if (!forJoin.isEmpty()) {
                joinedAnomalies.add(join(forJoin));
                forJoin.clear();
            }
        }
        // A score of 0.001 or less drops zeroed groups. A single-point group has duration 0, so it
        // survives only if the minimum duration is negative.
        joinedAnomalies = joinedAnomalies.stream()
                .filter(a -> a.getScore() > 0.001)
                .filter(a -> a.getEndTs() - a.getStartTs() > anomalyExtractProperties.getMinAnomalyDurationMs())
                .collect(toList());
        // The "joined" count is input minus output, so it includes groups removed by the filters
        // as well as merges.
        log.info("Anomalies after join {}. Joined {}",
                joinedAnomalies.size(), anomalies.size() - joinedAnomalies.size());
        return joinedAnomalies;
    }

    private Anomaly join(List<Anomaly> anomalies) {
        // The span comes from data point timestamps, not from the anomalies' start and end fields;
        // getAsLong throws when there are no points.
        long startTs = anomalies.stream()
                .flatMap(a -> a.getData().stream())
                .mapToLong(ScoredPoint::getT).min().getAsLong();
        long endTs = anomalies.stream()
                .flatMap(a -> a.getData().stream())
                .mapToLong(ScoredPoint::getT).max().getAsLong();
        // Cluster, name and item are taken from the group's first, earliest anomaly.
        long clusterId = anomalies.get(0).getClusterId();
        String itemName = anomalies.get(0).getItemName();
        UUID itemId = anomalies.get(0).getItemId();

        Map<Long, List<ScoredPoint>> pointsByTs = new HashMap<>();
        anomalies.stream()
                .flatMap(a -> a.getData().stream())
                .forEach(p -> {
                    List<ScoredPoint> records = pointsByTs.computeIfAbsent(p.getT(), i -> new ArrayList<>());
                    records.add(p);
                });

        // Points sharing a timestamp all take the lowest score among them; for example, 40 and 0
        // both become 0. This changes the point objects inside the input anomalies too.
        for (Map.Entry<Long, List<ScoredPoint>> entry: pointsByTs.entrySet()) {
            double minScore = entry.getValue().stream().mapToDouble(s -> s.getS()).min().getAsDouble();
            entry.getValue().stream().forEach(s -> s.setS(minScore));
        }

        // Duplicates are removed as ScoredPoint equality defines them, then the points are ordered
        // by timestamp.
        List<ScoredPoint> segRecords = Lists.newArrayList(pointsByTs.values().stream()
                .flatMap(v -> v.stream())
                .collect(Collectors.toSet()));
        segRecords = Lists.newArrayList(Sets.newHashSet(segRecords));
        segRecords.sort(Comparator.comparingLong(ScoredPoint::getT));

        // The joined score is the peak after the per-timestamp minimum has been applied.
        double maxScore = segRecords.stream()
                .mapToDouble(r -> r.getS()).max().getAsDouble();

        Anomaly joined = new Anomaly();
        joined.setItemId(itemId);
        joined.setItemName(itemName);
        joined.setStartTs(startTs);
        joined.setEndTs(endTs);
        joined.setClusterId(clusterId);
        joined.setScore(maxScore);
        joined.setData(segRecords);
        joined.setScoreIndex(computeScoreIndex(segRecords));

        return joined;
    }

    // area under the score curve (trapezoids), time measured in hours
    private int computeScoreIndex(List<ScoredPoint> points) {
        // For example, scores 100 and 200 two hours apart give (300 × 7,200,000 / 3,600,000) / 2 =
        // 300. Fewer than two points give 0, and the sum is truncated toward zero.
        double sumIndex = 0;
        for (int i = 1; i < points.size(); i++)  {
            ScoredPoint curr = points.get(i);
            ScoredPoint prev = points.get(i - 1);
            sumIndex += (prev.getS() + curr.getS()) * (curr.getT() - prev.getT())
                    / TimeUnit.HOURS.toMillis(1)/2.0;
        }
        return (int) (sumIndex);
    }


}
