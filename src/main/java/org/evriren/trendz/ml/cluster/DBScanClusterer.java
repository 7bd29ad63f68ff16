/*
 * Runs Commons Math DBSCAN using the configured maximum epsilon and minimum points per cluster.
 * Segments that DBSCAN leaves out of every cluster are gathered into one extra cluster, appended
 * last. Every cluster is then rewrapped as a CentroidCluster whose center is its first member
 * rather than a mean.
 */
package org.evriren.trendz.ml.cluster;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.Cluster;
import org.apache.commons.math3.ml.clustering.DBSCANClusterer;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.ml.domain.ClusterableSegment;
import org.evriren.trendz.ml.domain.MlProperties;
import org.evriren.trendz.ml.domain.Segment;

@Component
public class DBScanClusterer implements SegmentClusterer{

    private static final Logger log = LoggerFactory.getLogger(DBScanClusterer.class);

    @Override
    public List<CentroidCluster<ClusterableSegment>> cluster(List<Segment> segments, DistanceMeasure distanceMeasure, MlProperties.ClusteringProperties properties) {
        double maxEps = properties.getDbscanProperties().getMaxEpsilon();
        int minPoints = properties.getDbscanProperties().getMinPointsInCluster();
        List<ClusterableSegment> clusterInput = segments.stream().map(ClusterableSegment::new).collect(Collectors.toList());
        DBSCANClusterer<ClusterableSegment> clusterer = new DBSCANClusterer<>(maxEps, minPoints, distanceMeasure);
        List<Cluster<ClusterableSegment>> centroids = clusterer.cluster(clusterInput);
        Set<ClusterableSegment> withCluster = centroids.stream().flatMap(c -> c.getPoints().stream()).collect(Collectors.toSet());
        // The outliers are the input segments minus the clustered ones. Their order comes from
        // hash-set iteration and is unspecified, so the outlier cluster's center may be any one of
        // them.
        List<ClusterableSegment> outliers = Lists.newArrayList(Sets.difference(Sets.newHashSet(clusterInput), withCluster));
        log.info("Clusters found {} Anomalies {}", centroids.size(), outliers.size());
        if (!outliers.isEmpty()) {
            CentroidCluster<ClusterableSegment> outliersCluster = new CentroidCluster<>(outliers.get(0));
            outliers.forEach(outliersCluster::addPoint);
            centroids.add(outliersCluster);
        }
        // Each cluster here has at least one member: DBSCAN clusters start from a core point, and
        // the outlier cluster is added only when non-empty. So get(0) always finds an element.
        return centroids.stream().map(c -> {
            CentroidCluster<ClusterableSegment> cluster = new CentroidCluster<>(c.getPoints().get(0));
            c.getPoints().forEach(cluster::addPoint);
            return cluster;
        }).collect(Collectors.toList());
    }
}
