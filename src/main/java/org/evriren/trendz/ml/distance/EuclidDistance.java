/*
 * Computes Euclidean distance for Apache Commons Math and divides it by a bound that grows with
 * vector length. Calls are counted atomically, and every millionth is logged.
 */
package org.evriren.trendz.ml.distance;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.apache.commons.math3.ml.distance.EuclideanDistance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EuclidDistance implements DistanceMeasure {

    private static final Logger log = LoggerFactory.getLogger(EuclidDistance.class);

    private EuclideanDistance euclideanDistance = new EuclideanDistance();
    private AtomicLong operations = new AtomicLong();

    @Override
    public double compute(double[] a, double[] b) {
        long operations = this.operations.incrementAndGet();
        if (operations % 1000000 == 0) {
            log.info("Euclidean operations {}", operations);
        }

        double euclidean = euclideanDistance.compute(a, b);
        return normalize(euclidean, a.length);
    }

    private double normalize(double original, int length) {
        // sqrt(4 * length) is the distance when every coordinate differs by 2. For example, length
        // 4 gives 4, so a raw distance of 2.0 becomes 0.5. Length 0 gives 0/0, which is NaN.
        double maxDistance = Math.sqrt(4 * length);
        return original / maxDistance;
    }
}
