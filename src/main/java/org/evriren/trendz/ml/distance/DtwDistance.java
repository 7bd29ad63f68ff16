/*
 * Supplies a distance measure for Apache Commons Math by building a new DTW for each compute call
 * and returning its result's distance. A shared atomic counter tallies every call and logs at each
 * millionth.
 */
package org.evriren.trendz.ml.distance;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DtwDistance implements DistanceMeasure {

    private static final Logger log = LoggerFactory.getLogger(DtwDistance.class);

    private Map<Pair<List<Double>, List<Double>>, Double> distanceCache = new ConcurrentHashMap<>();

    private AtomicLong dtwOperations = new AtomicLong();
    private AtomicLong cacheHits = new AtomicLong();

    @Override
    public double compute(double[] a, double[] b) {
        long operations = dtwOperations.incrementAndGet();
        // incrementAndGet gives each call its own count even under concurrent use, so one call
        // logs at each multiple of 1,000,000.
        if (operations % 1000000 == 0) {
            log.info("DTW operations {}", operations);
        }

        // a fresh DTW instance per call
        DTW dtw = new DTW();
        return dtw.compute(a, b).getDistance();
    }
}
