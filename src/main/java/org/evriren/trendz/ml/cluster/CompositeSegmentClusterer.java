/*
 * Entry point for clustering. It resolves a distance measure and one of three clustering
 * strategies from the clustering properties, then runs that strategy on the segments. It returns
 * the resulting clusters ordered from smallest to largest, logging each cluster's size along the
 * way.
 */
package org.evriren.trendz.ml.cluster;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.ml.domain.ClusterableSegment;
import org.evriren.trendz.ml.domain.MlProperties;
import org.evriren.trendz.ml.domain.Segment;
import org.evriren.trendz.ml.util.MlUtil;

@Component
public class CompositeSegmentClusterer {

    private static final Logger log = LoggerFactory.getLogger(CompositeSegmentClusterer.class);

    @Autowired
    private DBScanClusterer dbScanClusterer;

    @Autowired
    private KMeansClusterer kMeansClusterer;

    @Autowired
    private CustomDistanceClusterer customDistanceClusterer;

    public List<CentroidCluster<ClusterableSegment>> cluster(List<Segment> segments, MlProperties.ClusteringProperties properties) {
        DistanceMeasure measure = getMeasure(properties);
        SegmentClusterer clusterer = getClusterer(properties);

        List<CentroidCluster<ClusterableSegment>> centroids = clusterer.cluster(segments, measure, properties);
        // This sorts the clusterer's returned list in place by member count, ascending, so the
        // smallest cluster comes first. The sort is stable, so clusters of equal size keep the
        // order the clusterer gave them.
        centroids.sort(Comparator.comparingInt(o -> o.getPoints().size()));

        log.info("detected centriods {}", centroids.size());

        // The cluster numbers logged here are 0-based positions in the sorted list.
        for (int i = 0; i < centroids.size(); i++) {
            CentroidCluster<ClusterableSegment> cluster = centroids.get(i);
            cluster.getCenter();
            List<ClusterableSegment> clusterRecords = cluster.getPoints();
            log.info("Cluster {} size {}", i, clusterRecords.size());
        }

        return centroids;
    }

    /**
     * The switch maps the configured algorithm to one of the three injected clusterers. Any enum
     * value without a case falls through to the exception.
     */
    private SegmentClusterer getClusterer(MlProperties.ClusteringProperties properties) {
        switch (properties.getClusterAlgorithm()) {
            case CUSTOM:
                return customDistanceClusterer;
            case KMEANS:
                return kMeansClusterer;
            case DBSCAN:
                return dbScanClusterer;
        }
        throw new TrendzInternalException("Distance function not supported " + properties.getClusterAlgorithm());
    }

    /**
     * The distance function setting is passed straight to MlUtil to be turned into a Commons Math
     * measure.
     */
    private DistanceMeasure getMeasure(MlProperties.ClusteringProperties properties) {
        return MlUtil.getMeasure(properties.getClusterLearnDistFunc());
    }

}
