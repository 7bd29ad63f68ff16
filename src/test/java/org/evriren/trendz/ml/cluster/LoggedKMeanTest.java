/*
 * Checks LoggedKMean asked for 2 clusters with Euclidean distance on six points in two far-apart
 * groups. Each of 20 runs must give clusters of sizes 2 and 4, with centres at the group means.
 * Asking for 7 clusters from 6 points must throw NumberIsTooSmallException.
 */
package org.evriren.trendz.ml.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.exception.NumberIsTooSmallException;
import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.DoublePoint;
import org.apache.commons.math3.ml.distance.EuclideanDistance;
import org.junit.jupiter.api.Test;

class LoggedKMeanTest {

    @Test
    void separatedGroupsEndInTheirOwnClustersAroundTheirMeans() {
        List<DoublePoint> points = List.of(new DoublePoint(new double[]{0, 0}), new DoublePoint(new double[]{0, 2}),
                new DoublePoint(new double[]{2, 0}), new DoublePoint(new double[]{2, 2}),
                new DoublePoint(new double[]{100, 100}), new DoublePoint(new double[]{102, 100}));
        // Repeated 20 times; every run must reach the same split.
        for (int run = 0; run < 20; run++) {
            List<CentroidCluster<DoublePoint>> clusters = new LoggedKMean<DoublePoint>(2, 20, new EuclideanDistance()).cluster(points);
            // Sorting by size puts the two-point group first.
            clusters.sort(Comparator.comparingInt(c -> c.getPoints().size()));
            assertEquals(List.of(2, 4), clusters.stream().map(c -> c.getPoints().size()).collect(Collectors.toList()));
            // The far pair's x values 100 and 102 average to 101.
            assertEquals(101.0, clusters.get(0).getCenter().getPoint()[0], 1e-9);
            // The square's y values 0, 2, 0 and 2 average to 1.
            assertEquals(1.0, clusters.get(1).getCenter().getPoint()[1], 1e-9);
        }
        // 7 clusters exceed the 6 points.
        assertThrows(NumberIsTooSmallException.class,
                () -> new LoggedKMean<DoublePoint>(7, 20, new EuclideanDistance()).cluster(points));
    }
}
