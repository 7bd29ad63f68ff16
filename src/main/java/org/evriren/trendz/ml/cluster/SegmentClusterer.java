/*
 * Common contract for the clustering strategies: each one turns raw segments into centroid
 * clusters, using the given distance measure and clustering properties.
 */
package org.evriren.trendz.ml.cluster;

import java.util.List;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.evriren.trendz.ml.domain.ClusterableSegment;
import org.evriren.trendz.ml.domain.MlProperties;
import org.evriren.trendz.ml.domain.Segment;

public interface SegmentClusterer {
    List<CentroidCluster<ClusterableSegment>> cluster(List<Segment> segments, DistanceMeasure distanceMeasure, MlProperties.ClusteringProperties properties);
}
