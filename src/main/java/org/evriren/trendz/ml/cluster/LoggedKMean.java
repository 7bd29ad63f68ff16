/*
 * Groups points into k clusters by k-means and logs the seeding time and each iteration's moves
 * and duration. cluster copies the points into a list, seeds the centers with
 * chooseInitialCenters, then alternates between computing new centers and reassigning every point
 * with assignPointsToClusters. It stops when no point moves or when the iteration limit is
 * reached. An int array indexed like the point list holds each point's current cluster and is
 * shared by all assignment passes so that moves can be counted. An empty cluster is given the
 * farthest point, taken out of its old cluster, as its new center.
 */
package org.evriren.trendz.ml.cluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.exception.NumberIsTooSmallException;
import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.Clusterable;
import org.apache.commons.math3.ml.clustering.Clusterer;
import org.apache.commons.math3.ml.clustering.DoublePoint;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * K-means with k-means++ seeding over any distance measure, logging each iteration. An empty
 * cluster is re-seeded with the point farthest from its own center. A negative iteration limit
 * runs until no point changes cluster.
 */
public class LoggedKMean<T extends Clusterable> extends Clusterer<T> {

    private static final Logger log = LoggerFactory.getLogger(LoggedKMean.class);

    private final int k;
    private final int maxIterations;
    /**
     * Unseeded, so the chosen seeds, and with them the resulting clusters, can differ between runs
     * on the same points.
     */
    private final Random random = new Random();

    public LoggedKMean(int k, int maxIterations, DistanceMeasure measure) {
        super(measure);
        this.k = k;
        this.maxIterations = maxIterations;
    }

    /**
     * Throws NumberIsTooSmallException when there are fewer points than clusters.
     */
    @Override
    public List<CentroidCluster<T>> cluster(Collection<T> points) {
        // k may equal the point count, in which case every point becomes a seed.
        if (points.size() < k) {
            throw new NumberIsTooSmallException(points.size(), k, false);
        }
        long startTs = System.currentTimeMillis();
        List<T> pointList = new ArrayList<>(points);
        List<CentroidCluster<T>> clusters = chooseInitialCenters(pointList);
        // All entries start at 0, so this first pass counts every point whose nearest seed is not
        // cluster 0 as changed; that count is discarded, and later passes compare against the
        // previous iteration.
        int[] assignments = new int[pointList.size()];
        assignPointsToClusters(clusters, pointList, assignments);
        log.info("K-means started for {} points and {} clusters, seeding took {} ms",
                pointList.size(), k, System.currentTimeMillis() - startTs);

        // A limit of 0 runs no iteration and returns the seeded clusters with their points; a
        // negative limit is capped at Integer.MAX_VALUE.
        int max = maxIterations < 0 ? Integer.MAX_VALUE : maxIterations;
        for (int iteration = 1; iteration <= max; iteration++) {
            long iterationStartTs = System.currentTimeMillis();
            boolean emptyCluster = false;
            List<CentroidCluster<T>> newClusters = new ArrayList<>();
            for (CentroidCluster<T> cluster : clusters) {
                Clusterable newCenter;
                if (cluster.getPoints().isEmpty()) {
                    // The old clusters are passed, so the chosen point is removed from its old
                    // cluster's list, and a cluster later in this loop then averages without it.
                    newCenter = getFarthestPoint(clusters);
                    emptyCluster = true;
                } else {
                    // The dimension is read from the current center; after the first iteration the
                    // centers are DoublePoint instances, not T.
                    newCenter = centroidOf(cluster.getPoints(), cluster.getCenter().getPoint().length);
                }
                newClusters.add(new CentroidCluster<>(newCenter));
            }
            int changes = assignPointsToClusters(newClusters, pointList, assignments);
            clusters = newClusters;
            log.info("K-means iteration {}: {} points changed cluster, empty cluster re-seeded: {}, took {} ms",
                    iteration, changes, emptyCluster, System.currentTimeMillis() - iterationStartTs);
            // An iteration that re-seeded a cluster never counts as converged, so at least one
            // more pass runs with the new center in place.
            if (changes == 0 && !emptyCluster) {
                log.info("K-means converged after {} iterations in {} ms", iteration, System.currentTimeMillis() - startTs);
                return clusters;
            }
        }
        log.info("K-means stopped at the limit of {} iterations in {} ms", maxIterations, System.currentTimeMillis() - startTs);
        return clusters;
    }

    /**
     * K-means++: the first center is a random point, each next one a point drawn with probability
     * proportional to its squared distance from the nearest center chosen so far.
     */
    private List<CentroidCluster<T>> chooseInitialCenters(List<T> points) {
        int n = points.size();
        boolean[] taken = new boolean[n];
        List<CentroidCluster<T>> centers = new ArrayList<>();

        int first = random.nextInt(n);
        taken[first] = true;
        centers.add(new CentroidCluster<>(points.get(first)));

        // Entries of taken points are never updated or read again; only free points enter the sums
        // below.
        double[] minDistSquared = new double[n];
        for (int i = 0; i < n; i++) {
            if (!taken[i]) {
                double d = distance(points.get(i), points.get(first));
                minDistSquared[i] = d * d;
            }
        }

        while (centers.size() < k) {
            double sum = 0;
            for (int i = 0; i < n; i++) {
                if (!taken[i]) {
                    sum += minDistSquared[i];
                }
            }
            int next = -1;
            if (sum > 0) {
                // Example: free weights 1, 4 and 5 give sum 10; with r = 6.3, acc goes 1, then 5,
                // then 10, so the third point is chosen.
                double r = random.nextDouble() * sum;
                double acc = 0;
                for (int i = 0; i < n; i++) {
                    if (!taken[i]) {
                        acc += minDistSquared[i];
                        if (acc >= r) {
                            next = i;
                            break;
                        }
                    }
                }
            }
            if (next == -1) {
                // All remaining points sit on centers already chosen: take any free one.
                for (int i = 0; i < n; i++) {
                    if (!taken[i]) {
                        next = i;
                        break;
                    }
                }
            }
            taken[next] = true;
            T center = points.get(next);
            centers.add(new CentroidCluster<>(center));
            for (int i = 0; i < n; i++) {
                if (!taken[i]) {
                    double d = distance(points.get(i), center);
                    // Each free point keeps its squared distance to the nearest chosen center, so
                    // a point close to any center gets little weight in the next draw.
                    minDistSquared[i] = Math.min(minDistSquared[i], d * d);
                }
            }
        }
        return centers;
    }

    /**
     * Adds every point to its nearest cluster and returns how many points changed cluster.
     */
    private int assignPointsToClusters(List<CentroidCluster<T>> clusters, List<T> points, int[] assignments) {
        int changes = 0;
        for (int i = 0; i < points.size(); i++) {
            T point = points.get(i);
            int nearest = 0;
            double minDistance = Double.MAX_VALUE;
            for (int c = 0; c < clusters.size(); c++) {
                double d = distance(point, clusters.get(c).getCenter());
                // The strict comparison sends a point that is equally far from several centers to
                // the lowest-index one.
                if (d < minDistance) {
                    minDistance = d;
                    nearest = c;
                }
            }
            // The clusters passed in are new on each call, so points are only added to them, never
            // cleared.
            clusters.get(nearest).addPoint(point);
            if (assignments[i] != nearest) {
                changes++;
                assignments[i] = nearest;
            }
        }
        return changes;
    }

    /**
     * Takes the point farthest from its cluster's center out of that cluster.
     */
    private T getFarthestPoint(List<CentroidCluster<T>> clusters) {
        // This starts below any distance, so the first point examined is always selected; some
        // cluster holds a point because every point was assigned.
        double maxDistance = -1;
        CentroidCluster<T> selectedCluster = null;
        int selectedPoint = -1;
        for (CentroidCluster<T> cluster : clusters) {
            List<T> points = cluster.getPoints();
            for (int i = 0; i < points.size(); i++) {
                double d = distance(points.get(i), cluster.getCenter());
                if (d > maxDistance) {
                    maxDistance = d;
                    selectedCluster = cluster;
                    selectedPoint = i;
                }
            }
        }
        // Removing by index shrinks that cluster; if it held one point, it becomes empty too and
        // is re-seeded when the loop reaches it.
        return selectedCluster.getPoints().remove(selectedPoint);
    }

    private Clusterable centroidOf(List<T> points, int dimension) {
        double[] centroid = new double[dimension];
        for (T p : points) {
            double[] point = p.getPoint();
            for (int i = 0; i < centroid.length; i++) {
                centroid[i] += point[i];
            }
        }
        for (int i = 0; i < centroid.length; i++) {
            // Only called for non-empty clusters, so the division is never by zero.
            centroid[i] /= points.size();
        }
        return new DoublePoint(centroid);
    }
}
