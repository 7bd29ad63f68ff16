/*
 * Recomputes anomaly point scores with DTW distance. tuneScores looks up each item's points and
 * calls slidingWindowTune for every anomaly scoring above 0.1. slidingWindowTune gathers points
 * near the anomaly and around 1, 3, 7 and 14 days before its start. It slides a window as long as
 * the first centroid over those points in time order and writes each full window's score onto the
 * window's newest point. computeScore gives that score as the distance to the closest centroid,
 * scaled the same way AnomalyExtractor scales it.
 */
package org.evriren.trendz.ml.anomaly;

import com.google.common.primitives.Doubles;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.springframework.stereotype.Component;
import org.evriren.trendz.ml.distance.DtwDistance;
import org.evriren.trendz.ml.domain.Anomaly;
import org.evriren.trendz.ml.domain.ClusterInfo;
import org.evriren.trendz.ml.domain.ScoredPoint;

import static com.google.common.primitives.Ints.asList;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

@Slf4j
@Component
public class AnomalyScoreTuner {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long anomalyRange = TimeUnit.HOURS.toMillis(24);

    public void tuneScores(List<Anomaly> anomalies, List<ClusterInfo> clusters) {

        DistanceMeasure measure = new DtwDistance();

        Map<UUID, List<ScoredPoint>> pointsMap = groupByItems(anomalies);

        // With whole-number scores, this selects the anomalies with nonzero scores.
        List<Anomaly> filtered = anomalies.stream().filter(a -> a.getScore() > 0.1).collect(toList());
        for (Anomaly anomaly: filtered) {
            slidingWindowTune(anomaly, pointsMap.get(anomaly.getItemId()), clusters, measure);
        }



    }

    private void slidingWindowTune(Anomaly anomaly,
                                   List<ScoredPoint> allPoints,
                                   List<ClusterInfo> clusters,
                                   DistanceMeasure measure) {
        // Window length comes from the first centroid, so centroids are expected to share one
        // length; an empty cluster list throws here.
        int windowSize = clusters.get(0).getCentroid().size();
        LinkedList<ScoredPoint> window = new LinkedList<>();

        // Keeps points strictly inside the interval from one day before the start to one day after
        // the end.
        Set<ScoredPoint> rangePoints = allPoints.stream()
                .filter(p -> p.getT() > (anomaly.getStartTs() - anomalyRange) &&
                        p.getT() < (anomaly.getEndTs() + anomalyRange))
                .collect(toSet());
        // Each offset i adds a two-day interval from start − i·day − half a day to start −
        // (i−1)·day + half a day. For i = 7 that is from 7.5 to 5.5 days before the start. The set
        // merges points that appear in several intervals.
        asList(1,3,7,14).forEach(i ->
            rangePoints.addAll(
                    allPoints.stream()
                            .filter(p -> p.getT() > (anomaly.getStartTs() - anomalyRange*i - anomalyRange/2) &&
                                    p.getT() < (anomaly.getStartTs() - anomalyRange*(i-1) + anomalyRange/2))
                            .collect(toSet())
            )
        );
        ScoredPoint currPoint = null;

        List<ScoredPoint> sortedPoints = rangePoints.stream()
                .sorted(Comparator.comparingLong(p -> p.getT()))
                .collect(toList());

        ScoredPoint f = sortedPoints.get(0);
        ScoredPoint l = sortedPoints.get(sortedPoints.size()-1);

        int windowComparisons = 0;

        for (ScoredPoint point: sortedPoints) {

            // The first windowSize points only fill the window, and nothing is scored yet.
            if (window.size() < windowSize) {
                window.addLast(point);
                currPoint = point;
                continue;
            }

            // The full window is scored before the current point enters it. With a size of 3 and
            // points p1 to p5, p4 writes the score of [p1,p2,p3] onto p3, and p5 writes [p2,p3,p4]
            // onto p4. The last point is never scored.
            windowComparisons++;
            double score = computeScore(clusters, window, measure);
            currPoint.setS(score);

            asList(1, 3, 7,14).forEach(
                    i -> {
                        long stepRange = anomaly.getStartTs() - anomalyRange * i;
                        long leftBound = stepRange - anomalyRange / 24 - 1;
                        long rightBound = stepRange + anomalyRange / 24 + 1;
                        long wf = window.getFirst().getT();
                    }
            );

            // Drops the oldest point so the window keeps a fixed length as it moves one point
            // later.
            window.pollFirst();
            window.addLast(point);
            currPoint = point;
        }

        if (anomaly == null)
            System.out.println(windowComparisons);


    }

    /**
     * Returns the smallest centroid distance × 1000, truncated, matching AnomalyExtractor's
     * scaling.
     */
    private int computeScore(List<ClusterInfo> clusters, List<ScoredPoint> window, DistanceMeasure measure) {
        double minScore = Double.MAX_VALUE;
        for (ClusterInfo cluster : clusters) {
            double[] centroid = Doubles.toArray(cluster.getCentroid().stream().map(ScoredPoint::getS).collect(toList()));
            double[] windowCoordinates = Doubles.toArray(window.stream().map(ScoredPoint::getS).collect(toList()));
            double score = measure.compute(centroid, windowCoordinates);
            if (minScore > score) {
                minScore = score;
            }
        }
        return (int) (minScore*1000);
    }

    private Map<UUID, List<ScoredPoint>> groupByItems(List<Anomaly> anomalies) {
        Set<UUID> itemIds = anomalies.stream().map(a -> a.getItemId()).collect(toSet());
        Map<UUID, List<ScoredPoint>> pointsMap = new HashMap<>();

        for (UUID uuid: itemIds) {

        }
        return pointsMap;

    }

}
