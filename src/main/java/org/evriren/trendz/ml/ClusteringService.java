/*
 * Turns a list of per-item time series into a clustered model. It computes min, max and average
 * for each field and stores them in the model's feature properties. It then splits each item's
 * series into segments, filters them, builds their features and clusters them. Anomalies and
 * cluster summaries are derived from the clusters and written back onto the model. Progress is
 * reported by appending three steps to the given task, each ordered after those already present
 * and stamped with its elapsed time. The field statistics must be stored before segments are
 * built, because the feature properties that carry them are the ones passed to the feature
 * builder.
 */
package org.evriren.trendz.ml;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.trendz.ml.cluster.ClusterInfoBuilder;
import org.evriren.trendz.ml.cluster.CompositeSegmentClusterer;
import org.evriren.trendz.ml.domain.Anomaly;
import org.evriren.trendz.ml.domain.ClusterInfo;
import org.evriren.trendz.ml.domain.ClusterModel;
import org.evriren.trendz.ml.domain.ClusterReport;
import org.evriren.trendz.ml.domain.ClusterableSegment;
import org.evriren.trendz.ml.domain.ComplexTsPoint;
import org.evriren.trendz.ml.domain.DataVector;
import org.evriren.trendz.ml.domain.FeatureStatistic;
import org.evriren.trendz.ml.domain.MlProperties;
import org.evriren.trendz.ml.domain.Segment;
import org.evriren.trendz.ml.domain.SimpleTsPoint;
import org.evriren.trendz.ml.features.FeatureBuilder;
import org.evriren.trendz.ml.segment.CompositSegmentSplitter;
import org.evriren.trendz.ml.segment.DataVectorTransformer;
import org.evriren.trendz.ml.segment.SegmentFilterer;
import org.evriren.trendz.task.ProgressStep;
import org.evriren.trendz.task.Task;
import org.evriren.trendz.task.TaskService;

@Component
public class ClusteringService {

    private static final Logger log = LoggerFactory.getLogger(ClusteringService.class);

    @Autowired
    private CompositSegmentSplitter segmentSplitter;

    @Autowired
    private SegmentFilterer segmentFilterer;

    @Autowired
    private FeatureBuilder featureBuilder;

    @Autowired
    private CompositeSegmentClusterer segmentClusterer;

    @Autowired
    private AnomalyService anomalyService;

    @Autowired
    private ClusterInfoBuilder clusterInfoBuilder;

    @Autowired
    private DataVectorTransformer dataVectorTransformer;

    @Autowired
    private TaskService taskService;

    /**
     * Mutates and returns the same model instance, setting its feature statistics, possibly its
     * clusters count, and its cluster list. The task's progress step list must be mutable, since
     * steps are appended to it.
     */
    public ClusterModel computeClusters(Task task, ClusterModel model, List<DataVector> data) {

        // The order is one past the current step count, so a task that already holds one step gets
        // orders 2, 3 and 4 for the steps added here.
        ProgressStep segmentsBuildStep = ProgressStep.builder()
                .order(task.getProgress().getSteps().size() + 1)
                .description("Analyze segments")
                .started(true)
                .build();
        task.getProgress().getSteps().add(segmentsBuildStep);
        long startTs = System.currentTimeMillis();

        Map<UUID, FeatureStatistic> fieldsStatistic = buildStatistic(data);
        model.getProperties().getFeatureProperties().setFieldStatistic(fieldsStatistic);

        List<Segment> segments = buildSegments(data, model.getProperties());
        // Lowers the requested cluster count when there are fewer segments: with 5 clusters
        // configured and 3 segments, the count becomes 3. With no segments at all the configured
        // count is kept unchanged.
        if (segments.size() < model.getProperties().getClusteringProperties().getClustersCount()
                && segments.size() > 0) {
            model.getProperties().getClusteringProperties().setClustersCount(segments.size());
        }

        // Expected and finished counts are both the segment count after filtering, so this step is
        // reported fully done at once.
        segmentsBuildStep.setExpectedOperations(segments.size());
        segmentsBuildStep.setFinishedOperations(segments.size());
        segmentsBuildStep.setCompleted(true);
        segmentsBuildStep.setDurationMs(System.currentTimeMillis() - startTs);

        ProgressStep modelBuildStep = ProgressStep.builder()
                .order(task.getProgress().getSteps().size() + 1)
                .description("Build Model")
                .started(true)
                .build();
        task.getProgress().getSteps().add(modelBuildStep);
        startTs = System.currentTimeMillis();

        List<CentroidCluster<ClusterableSegment>> clusters =
                segmentClusterer.cluster(segments, model.getProperties().getClusteringProperties());
        modelBuildStep.setCompleted(true);
        modelBuildStep.setDurationMs(System.currentTimeMillis() - startTs);

        ProgressStep extractAnomaliesStep = ProgressStep.builder()
                .order(task.getProgress().getSteps().size() + 1)
                .description("Extract anomalies")
                .started(true)
                .build();
        task.getProgress().getSteps().add(extractAnomaliesStep);
        startTs = System.currentTimeMillis();

        // Anomalies are found from the fitted clusters and the raw data, then attached to the
        // cluster summaries built on the next line.
        List<Anomaly> anomalies = anomalyService.discoverPrecomputedAnomalies(clusters, model, data, task.getId());

        List<ClusterInfo> clusterInfos = clusterInfoBuilder.build(clusters, anomalies);

        extractAnomaliesStep.setCompleted(true);
        extractAnomaliesStep.setDurationMs(System.currentTimeMillis() - startTs);

        ClusterReport clusterReport = new ClusterReport();
        clusterReport.setAnomalies(anomalies);
        clusterReport.setClusters(clusterInfos);

        model.setClusters(clusterInfos);

        return model;
    }

    /**
     * Every item's segments are gathered first, then filtered and featured as one list, so the
     * filterer and feature builder see the segments of all items together. The returned list may
     * be a different list from the one built here.
     */
    public List<Segment> buildSegments(List<DataVector> data, MlProperties mlProperties) {
        List<Segment> result = Lists.newArrayList();
        for (DataVector itemData : data) {
            List<ComplexTsPoint> complexTsPoints = dataVectorTransformer.toComplexPoints(itemData.getPoints());
            List<Segment> segments = segmentSplitter.split(complexTsPoints, mlProperties.getSegmentSplitProperties());
            // Each segment is tagged with the item it came from, since segments of all items are
            // merged into one list below.
            segments.forEach(s -> s.setItemId(itemData.getItemId()));
            result.addAll(segments);
        }

        log.info("Total segments found {} for {} items", result.size(), data.size());

        result = segmentFilterer.filter(result, mlProperties.getSegmentFilterProperties());

        result = featureBuilder.buildFeatures(result, mlProperties.getFeatureProperties());

        return result;
    }

    /**
     * Returns one entry per field id that appears in any item, with min, max and mean over that
     * field's values in all items. For example, values 2 and 4 in one item and 9 in another give
     * min 2, max 9, avg 5. A field with no values gets 0 for all three, and empty input gives an
     * empty map.
     */
    private Map<UUID, FeatureStatistic> buildStatistic(List<DataVector> data) {
        Map<UUID, FeatureStatistic> fieldStats = new HashMap<>();
        // The field ids are the union over all items; items holding no point list for a field id
        // are skipped in the lookup below.
        Set<UUID> fieldIds = data.stream().flatMap(s -> s.getPoints().keySet().stream()).collect(Collectors.toSet());
        for (UUID fieldId : fieldIds) {
            // Each statistic walks the data again in its own stream, so there are three passes per
            // field.
            double min = data.stream()
                    .filter(dv -> dv.getPoints().get(fieldId) != null)
                    .flatMap(dv -> dv.getPoints().get(fieldId).stream())
                    .mapToDouble(SimpleTsPoint::getValue)
                    .min().orElse(0);

            double max = data.stream()
                    .filter(dv -> dv.getPoints().get(fieldId) != null)
                    .flatMap(dv -> dv.getPoints().get(fieldId).stream())
                    .mapToDouble(SimpleTsPoint::getValue)
                    .max().orElse(0);

            double avg = data.stream()
                    .filter(dv -> dv.getPoints().get(fieldId) != null)
                    .flatMap(dv -> dv.getPoints().get(fieldId).stream())
                    .mapToDouble(SimpleTsPoint::getValue)
                    .average().orElse(0);

            FeatureStatistic fs = new FeatureStatistic();
            fs.setMin(min);
            fs.setMax(max);
            fs.setAvg(avg);

            fieldStats.put(fieldId, fs);
        }
        return fieldStats;
    }
}
