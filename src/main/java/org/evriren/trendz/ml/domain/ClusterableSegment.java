/*
 * Adapts a Segment to Commons Math's Clusterable, exposing its features as the point to cluster.
 */
package org.evriren.trendz.ml.domain;

import org.apache.commons.math3.ml.clustering.Clusterable;

public class ClusterableSegment implements Clusterable {

    private Segment segment;
    private double[] points;

    public ClusterableSegment(Segment segment) {
        this.segment = segment;
        // The features are captured once here, so getPoint returns this stored array rather than
        // calling getFeatures again.
        this.points = segment.getFeatures();
    }

    public Segment getSegment() {
        return segment;
    }

    @Override
    public double[] getPoint() {
        return points;
    }
}
