/*
 * Detects anomalies in datasets using a stored model and persists them through the anomaly DAO.
 * The async entry point submits a FIND_ANOMALIES task. That task pulls dataset batches from the
 * composite fetcher, segments each batch through the clustering service and passes the segments to
 * the anomaly extractor. It then stamps the model id, task id and item names and saves batch by
 * batch, while keeping two progress steps on the task up to date. Precomputed clusters can also be
 * turned straight into anomalies, and one item's field values can be fetched for a time range.
 */
package org.evriren.trendz.ml;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.trendz.dao.ml.AnomalyDao;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.ml.anomaly.AnomalyExtractor;
import org.evriren.trendz.ml.anomaly.AnomalyFilter;
import org.evriren.trendz.ml.domain.Anomaly;
import org.evriren.trendz.ml.domain.ClusterModel;
import org.evriren.trendz.ml.domain.ClusterableSegment;
import org.evriren.trendz.ml.domain.DataVector;
import org.evriren.trendz.ml.domain.DatasetConfig;
import org.evriren.trendz.ml.domain.Model;
import org.evriren.trendz.ml.domain.ModelType;
import org.evriren.trendz.ml.domain.Segment;
import org.evriren.trendz.ml.domain.SimpleTsPoint;
import org.evriren.trendz.ml.fetcher.CompositeDatasetFetcher;
import org.evriren.trendz.ml.fetcher.DatasetIterator;
import org.evriren.trendz.task.ProgressStep;
import org.evriren.trendz.task.Task;
import org.evriren.trendz.task.TaskService;
import org.evriren.trendz.task.TaskType;

@Component
public class AnomalyService {
    private static final Logger log = LoggerFactory.getLogger(org.evriren.trendz.ml.AnomalyService.class);

    @Autowired
    private ModelService modelService;

    @Autowired
    private ClusteringService clusteringService;

    @Autowired
    private AnomalyExtractor anomalyExtractor;

    @Autowired
    private CompositeDatasetFetcher datasetFetcher;

    @Autowired
    private TaskService taskService;

    @Autowired
    private AnomalyDao anomalyDao;


    /**
     * Returns true whenever the DAO call completes; a DAO failure surfaces as an exception, not as
     * false.
     */
    public boolean removeByTaskId(UUID taskId) {
        anomalyDao.removeByTaskId(taskId);
        return true;
    }

    public boolean removeByModelId(UUID modelId) {
        anomalyDao.removeByModelId(modelId);
        return true;
    }

    public List<Anomaly> getAnomalies(AnomalyFilter filter) {
        return anomalyDao.find(filter);
    }


    /**
     * Unlike discoverAnomalies, this path does no segmentation: the extractor works from clusters
     * that are already built plus the model properties. All results are saved in one call, so a
     * failure while filling names propagates and nothing is saved.
     */
    public List<Anomaly> discoverPrecomputedAnomalies(List<CentroidCluster<ClusterableSegment>> clusters,
                                                      ClusterModel model,
                                                      List<DataVector> data,
                                                      UUID taskId
    ) {
        List<Anomaly> anomalies = anomalyExtractor.buildPrecomputedAnomalies(clusters, model.getProperties());

        anomalies.forEach(a -> {
            a.setModelId(model.getId());
            a.setTaskId(taskId);
        });

        fillItemNames(anomalies, data);

        anomalyDao.save(anomalies);
        return anomalies;
    }

    public Task discoverAnomaliesAsync(UUID modelId, DatasetConfig datasetConfig) {
        return taskService.submitTask(TaskType.FIND_ANOMALIES, modelId,
                task -> discoverAnomalies(task, modelId, datasetConfig));
    }

    /**
     * Runs on the calling thread. The caller's dataset config is changed so its max points count
     * matches the model's segment split settings before the fetcher sees it.
     */
    public List<Anomaly> discoverAnomalies(Task task, UUID modelId, DatasetConfig datasetConfig) {
        Model model = modelService.getModelById(modelId);

        datasetConfig.setMaxPointsCount(model.getProperties().getSegmentSplitProperties().getMaxPointsCount());
        List<Anomaly> allAnomalies = Lists.newArrayList();

        long startTs = System.currentTimeMillis();

        // A step's order is one more than the number of steps already on the task. On a fresh
        // task, Resolve Items gets order 1 and Process Items gets order 2.
        ProgressStep resolveItemsStep = ProgressStep.builder().order(task.getProgress().getSteps().size() + 1)
                .description("Resolve Items").started(true).build();
        task.getProgress().getSteps().add(resolveItemsStep);

        DatasetIterator datasetIterator = datasetFetcher.getDatasetIterator(datasetConfig);
        resolveItemsStep.setDurationMs(System.currentTimeMillis() - startTs);
        resolveItemsStep.setCompleted(true);
        // Resolving items is not tracked incrementally, so the expected and finished counts are
        // both set to the iterator's unprocessed size once the iterator is built.
        resolveItemsStep.setExpectedOperations(datasetIterator.getUnprocessedSize());
        resolveItemsStep.setFinishedOperations(datasetIterator.getUnprocessedSize());
        startTs = System.currentTimeMillis();

        ProgressStep processItemsStep = ProgressStep.builder().order(task.getProgress().getSteps().size() + 1)
                .description("Process Items").expectedOperations(datasetIterator.getUnprocessedSize()).started(true).build();
        task.getProgress().getSteps().add(processItemsStep);
        while (datasetIterator.hasNext()) {
            // A failing batch is logged and skipped so that later batches still run. Saving comes
            // after detection and naming, so a failed batch saves nothing, while earlier batches
            // stay saved.
            try {
                List<DataVector> dataset = datasetIterator.next();
                List<Anomaly> anomalies = detect(model, dataset);

                anomalies.forEach(a -> {
                    a.setModelId(modelId);
                    a.setTaskId(task.getId());
                });
                fillItemNames(anomalies, dataset);
                anomalyDao.save(anomalies);
                allAnomalies.addAll(anomalies);
            } catch (Exception ex) {
                log.error("Could not detect anomalies for item", ex);
            }
            // Updated after every batch, including failed ones, so progress advances even when a
            // batch is skipped.
            processItemsStep.setFinishedOperations(datasetIterator.getProcessedSize());
        }
        processItemsStep.setDurationMs(System.currentTimeMillis() - startTs);
        processItemsStep.setCompleted(true);
        return allAnomalies;
    }

    /**
     * Only clustering models are handled, and such a model must be a ClusterModel for the cast to
     * succeed. Any other type raises TrendzInternalException, which the batch loop logs.
     */
    private List<Anomaly> detect(Model model, List<DataVector> data) {
        if (ModelType.CLUSTERING.equals(model.getType())) {
            ClusterModel clusterModel = (ClusterModel) model;
            List<Segment> segments = clusteringService.buildSegments(data, model.getProperties());
            return anomalyExtractor.buildAnomalies(clusterModel, segments);
        }
        throw new TrendzInternalException("model type not supported " + model.getType());
    }

    private void fillItemNames(List<Anomaly> anomalies, List<DataVector> data) {
        // Collectors.toMap throws IllegalStateException on a duplicate item id and
        // NullPointerException on a null item name. An anomaly whose item id is absent from the
        // batch gets a null name.
        Map<UUID, String> idToName = data.stream().collect(Collectors.toMap(dv -> dv.getItemId(), dv -> dv.getItemName()));
        anomalies.forEach(a -> {
            a.setItemName(idToName.get(a.getItemId()));
        });
    }

    public Map<UUID, List<SimpleTsPoint>> getItemFieldValues(DatasetConfig datasetConfig, UUID viewFieldId,
                                                             String itemName, long startTs, long endTs) {
        // Overwrites the time range in the caller's config before fetching.
        datasetConfig.setStartTs(startTs);
        datasetConfig.setEndTs(endTs);
        List<DataVector> dataset = datasetFetcher.fetchItemFieldFromDataset(datasetConfig, viewFieldId, itemName);
        // Exactly one vector is expected. None returns an empty map, two or more is an error, and
        // a single vector whose name differs from itemName is also an error.
        if (dataset.isEmpty()) {
            return Collections.emptyMap();
        } else if (dataset.size() > 1) {
            throw new TrendzInternalException("Multiple vectors loaded for field");
        }
        DataVector dataVector = dataset.get(0);
        if (dataVector.getItemName().equals(itemName)) {
            return dataVector.getPoints();
        } else {
            throw new TrendzInternalException("Not found data vector for item " + itemName);
        }
    }
}
