/*
 * Holds the settings for a time-series clustering and anomaly pipeline: how to split data into
 * segments, filter them, build features, cluster them and extract anomalies. Each stage has its
 * own nested mutable bean, and the top-level object only groups them. Lombok's @Data generates the
 * accessors, equals, hashCode and toString for every bean. defaultProps is the only place that
 * fills a complete set of values.
 */
package org.evriren.trendz.ml.domain;

import lombok.Data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@Data
public class MlProperties {

    private UUID id;
    private DistanceFunctionType anomalyScoreDistFunc;
    private ClusteringProperties clusteringProperties;
    private SegmentSplitProperties segmentSplitProperties;
    private FeatureBuilderProperties featureProperties;
    private SegmentFilterProperties segmentFilterProperties;
    private AnomalyExtractProperties anomalyExtractProperties;

    /**
     * Builds a new object graph on each call, so a caller can change its copy without affecting
     * others. It leaves id, dbscanProperties, slidingStepPercent and fieldStatistic at their Java
     * defaults (null, null, 0, null).
     */
    public static MlProperties defaultProps() {
        ClusteringProperties clusterProps = new ClusteringProperties();
        // Writing private fields of a nested class directly compiles because the enclosing class
        // may access them, so no setter is needed.
        clusterProps.clusterLearnDistFunc = DistanceFunctionType.EUCLIDEAN;
        clusterProps.clusterAlgorithm = ClusterAlgorithm.KMEANS;
        clusterProps.clustersCount = 8;

        KMeansProperties kMeans = new KMeansProperties();
        kMeans.maxIterations = 20;
        clusterProps.kmeansProperties = kMeans;


        SegmentSplitProperties segmSplitProps = new SegmentSplitProperties();
        segmSplitProps.type = SegmentSplitType.FIXED_TIME;
        // One hour converts to 3,600,000 ms.
        segmSplitProps.maxGapMs = TimeUnit.HOURS.toMillis(1);
        // Twenty-four hours converts to 86,400,000 ms.
        segmSplitProps.windowSizeMs = TimeUnit.HOURS.toMillis(24);
        segmSplitProps.setMaxPointsCount(1000000);
        segmSplitProps.setMaxSegmentsCount(50000);


        SegmentFilterProperties filterProps = new SegmentFilterProperties();
        // Twenty-two hours converts to 79,200,000 ms.
        filterProps.minDurationMs = TimeUnit.HOURS.toMillis(22);
        filterProps.minSize = 24;

        FeatureBuilderProperties featureProps = new FeatureBuilderProperties();
        featureProps.type = FeatureBuilderType.DISTANCE;
        featureProps.agg = FeatureAggregation.AVG;
        featureProps.aggregatedIntervals = 24;

        AnomalyExtractProperties anomalyExtractProperties = new AnomalyExtractProperties();
        anomalyExtractProperties.setJoinClusters(true);
        // Uses the generated setters, which have the same effect as the direct field writes above.
        anomalyExtractProperties.setMinAnomalyDurationMs(TimeUnit.HOURS.toMillis(1));
        anomalyExtractProperties.setPercentile(10);

        MlProperties props = new MlProperties();
        props.anomalyScoreDistFunc = DistanceFunctionType.EUCLIDEAN;
        props.clusteringProperties = clusterProps;
        props.segmentSplitProperties = segmSplitProps;
        props.segmentFilterProperties = filterProps;
        props.featureProperties = featureProps;
        props.anomalyExtractProperties = anomalyExtractProperties;
        return props;
    }

    public enum DistanceFunctionType {
        DTW,
        EUCLIDEAN,
        CHEBYSHEV,
        MANHATTAN,
        CANBERRA
    }

    public enum ClusterAlgorithm {
        DBSCAN,
        KMEANS,
        CUSTOM
    }

    @Data
    public static class AnomalyExtractProperties {
        private boolean joinClusters;
        private long minAnomalyDurationMs;
        private int percentile;
    }

    @Data
    public static class SegmentFilterProperties {
        private long minDurationMs;
        private int minSize;
    }

    public enum SegmentSplitType {
        FIXED_TIME,
        SLIDING_WINDOW
    }

    @Data
    public static class SegmentSplitProperties {
        private SegmentSplitType type;
        private  long maxGapMs;
        private  long windowSizeMs;
        /**
         * Stays 0 in the defaults.
         */
        private  int slidingStepPercent;
        private  int maxPointsCount;
        private  int maxSegmentsCount;
    }

    public enum FeatureBuilderType {
        FEATURE,
        DISTANCE
    }

    public enum FeatureAggregation {
        AVG,
        MIN,
        MAX,
        SUM,
        COUNT
    }

    @Data
    public static class FeatureBuilderProperties {
        private FeatureAggregation agg;
        private FeatureBuilderType type;
        private int aggregatedIntervals;
        Map<UUID, FeatureStatistic> fieldStatistic;
    }

    @Data
    public static class KMeansProperties {
        private int maxIterations;
    }

    @Data
    public static class DBSCANProperties {
        private double maxEpsilon;
        private int minPointsInCluster;
    }

    @Data
    public static class ClusteringProperties {
        private DistanceFunctionType clusterLearnDistFunc;
        private ClusterAlgorithm clusterAlgorithm;
        private int clustersCount;
        /**
         * Stays null in the defaults, which configure k-means only.
         */
        private DBSCANProperties dbscanProperties;
        private KMeansProperties kmeansProperties;
    }

}
