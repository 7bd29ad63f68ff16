/*
 * Runs k-means through LoggedKMean, using the configured cluster count and maximum iterations on
 * the wrapped segments. A too-small input is reported as a task configuration error.
 */
package org.evriren.trendz.ml.cluster;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.exception.NumberIsTooSmallException;
import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.exception.BadConfiguredTaskException;
import org.evriren.trendz.ml.domain.ClusterableSegment;
import org.evriren.trendz.ml.domain.MlProperties;
import org.evriren.trendz.ml.domain.Segment;

@Component
public class KMeansClusterer implements SegmentClusterer {

    private static final Logger log = LoggerFactory.getLogger(KMeansClusterer.class);

    @Override
    public List<CentroidCluster<ClusterableSegment>> cluster(List<Segment> segments, DistanceMeasure distanceMeasure, MlProperties.ClusteringProperties properties) {

        int iterations = properties.getKmeansProperties().getMaxIterations();
        int clusterCount = properties.getClustersCount();
        List<ClusterableSegment> clusterInput = segments.stream().map(ClusterableSegment::new).collect(Collectors.toList());
        LoggedKMean<ClusterableSegment> clusterer = new LoggedKMean<>(clusterCount, iterations, distanceMeasure);

        try {
            return clusterer.cluster(clusterInput);
        } catch (NumberIsTooSmallException e) {
            throw new BadConfiguredTaskException("The given segment has to small count of points, less than clusters count. Segment time range increasing might be helpful.");
        }
    }

}
