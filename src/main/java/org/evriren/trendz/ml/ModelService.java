/*
 * Stores, loads, deletes and builds machine-learning models and manages their scheduled anomaly
 * autodiscovery. An async build first creates and saves a queued clustering model. It then submits
 * a task that fetches the dataset, checks it has enough points, clusters it through
 * ClusteringService and saves the model again as ready or cancelled. Saving an existing model
 * removes the stored copy before writing the new one. Autodiscovery settings either update the
 * scheduled task already linked to a model or create a new one holding a single anomaly job.
 */
package org.evriren.trendz.ml;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.dao.ml.ModelDao;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.exception.BadConfiguredTaskException;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.ml.domain.ClusterModel;
import org.evriren.trendz.ml.domain.DataVector;
import org.evriren.trendz.ml.domain.DatasetConfig;
import org.evriren.trendz.ml.domain.Model;
import org.evriren.trendz.ml.domain.ModelLite;
import org.evriren.trendz.ml.domain.ModelProperties;
import org.evriren.trendz.ml.domain.ModelStatus;
import org.evriren.trendz.ml.domain.ModelType;
import org.evriren.trendz.ml.fetcher.CompositeDatasetFetcher;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.metrics.ModelMetricService;
import org.evriren.trendz.service.scheduledtask.ScheduledJob;
import org.evriren.trendz.service.scheduledtask.ScheduledTask;
import org.evriren.trendz.service.scheduledtask.ScheduledTaskService;
import org.evriren.trendz.service.scheduledtask.SchedulingConfig;
import org.evriren.trendz.service.scheduledtask.anomaly.AnomalyJob;
import org.evriren.trendz.task.ProgressStep;
import org.evriren.trendz.task.Task;
import org.evriren.trendz.task.TaskService;
import org.evriren.trendz.task.TaskType;
import org.evriren.trendz.tools.json.JsonUtils;

@Component
public class ModelService {

    private static final Logger log = LoggerFactory.getLogger(ModelService.class);

    @Autowired
    private ModelDao modelDao;

    @Autowired
    private ClusteringService clusteringService;

    @Autowired
    private CompositeDatasetFetcher datasetFetcher;

    @Autowired
    private TaskService taskService;

    @Autowired
    private ModelMetricService metricService;

    @Autowired
    private ScheduledTaskService scheduledTaskService;

    public List<ModelLite> getAllModels(TenantId tenantId) {
        return modelDao.getAllLite(tenantId.getId());
    }

    /**
     * Throws BadConfiguredTaskException rather than returning null, so callers can use the result
     * directly.
     */
    public Model getModelById(UUID modelId) {
        Model model = modelDao.findById(modelId);
        if (model == null) {
            throw new BadConfiguredTaskException("Model not found by Id " + modelId);
        }
        return model;
    }

    /**
     * A model without an id gets a new time-based id. One with an id is treated as an update, so
     * the stored model is deleted before the save. Returns true whenever it completes.
     */
    public boolean saveModel(Model model) {

        if (model.getId() == null) {
            model.setId(TimeStampUUIDGenerator.generateId());
            log.debug("----------- Model is new therefore new Id set = {}", model.getId());

        } else {
            log.debug("----------- Model already exists therefore persisted model will be removed, model id = {}",
                    model.getId());
            modelDao.delete(model.getId(), true);
        }

        modelDao.save(model);
        return true;
    }

    /**
     * Fails with BadConfiguredTaskException if the model does not exist, and the cast assumes it
     * is a clustering model. The linked scheduled task is deleted before the model itself.
     */
    public boolean deleteModel(UUID modelId) {
        ClusterModel model = (ClusterModel) getModelById(modelId);
        if (model.getAutodiscoverJobId() != null) {
            scheduledTaskService.deleteTask(model.getAutodiscoverJobId());
        }
        modelDao.delete(modelId, false);
        return true;
    }


    /**
     * The model is created and saved as queued before the task is submitted. The task's JSON
     * result holds the model as it stands when serialized here, not the built model.
     */
    public Task buildModelAsync(ModelProperties properties) {
        Model model = createModel(properties);

        Task modelTask = taskService.submitTask(TaskType.BUILD_MODEL, model.getId(),
                task -> buildModel(task, model, properties));

        modelTask.setJsonResult(JsonUtils.toJson(model));
        return modelTask;
    }

    /**
     * Model id, enable flag, unit and unit count are all required. When the model already has a
     * job, that scheduled task is updated in place with the new flag, schedule and user. Otherwise
     * a new task is created only when enabling, so disabling a model with no job changes nothing.
     * The settings object is returned as given.
     */
    public AutoDiscoverySettings autodiscoverSetSettings(AutoDiscoverySettings settings, JwtSecurityUser securityUser) {
        if (settings.getModelId() == null
                || settings.getEnable() == null
                || settings.getUnit() == null
                || settings.getUnitCount() == null) {
            throw new IllegalArgumentException("There are null values in autodiscover settings.");
        }
        UUID modelId = settings.getModelId();
        SchedulingConfig schedulingConfig = ScheduledTaskService.makeSchedulingConfig(settings.getUnitCount(), settings.getUnit());
        ClusterModel model = (ClusterModel) modelDao.findById(modelId);
        if (model == null) {
            throw new IllegalStateException("Model is not found by id: " + modelId);
        }
        if (model.getAutodiscoverJobId() != null) {
            UUID jobId = model.getAutodiscoverJobId();
            ScheduledTask task = scheduledTaskService.getTaskById(jobId);
            task.setEnabled(settings.getEnable());
            task.setSchedulingConfig(schedulingConfig);
            task.setUser(securityUser);
            scheduledTaskService.updateTask(task);
            modelDao.saveAutodiscoverJobSettings(jobId, settings);
        } else {
            if (settings.getEnable()) {
                AnomalyJob job = AnomalyJob.builder()
                        .id(TimeStampUUIDGenerator.generateId())
                        .modelId(modelId)
                        .build();
                ScheduledTask task = scheduledTaskService.createTask(securityUser, schedulingConfig,
                        Lists.newArrayList(new ScheduledJob[]{job}), true);
                modelDao.saveAutodiscoverJobSettings(task.getId(), settings);
            }
        }

        return settings;
    }

    /**
     * Starts the processing-time metric that buildClusterModel stops in its finally block; any
     * type other than clustering is rejected.
     */
    private Model buildModel(Task task, Model model, ModelProperties properties) {
        metricService.startRecordViewTaskProcessingTime(task, properties.getDatasetConfig().getTenantId());
        if (ModelType.CLUSTERING.equals(properties.getModelType())) {
            return buildClusterModel(task, (ClusterModel) model, properties);
        } else {
            throw new TrendzInternalException("model type not supported " + properties.getModelType());
        }
    }


    /**
     * The model goes IN_PROGRESS, then READY on success or CANCELED on any throwable, which is
     * rethrown. In every case the finally block saves it, so the final status is persisted whether
     * the build succeeds or not. Success and failure counters and durations are measured from the
     * start of this method.
     */
    @SuppressWarnings("unchecked")
    private Model buildClusterModel(Task task, ClusterModel model, ModelProperties properties) {
        long allStartTs = System.currentTimeMillis();

        TenantId tenantId = properties.getDatasetConfig().getTenantId();
        metricService.incrementAllModelsBuild(tenantId.getId());

        try {
            model.setStatus(ModelStatus.IN_PROGRESS);

            long startTs = System.currentTimeMillis();
            // This step is added before the steps that computeClusters appends, which are ordered
            // after it.
            ProgressStep dataFetchStep = ProgressStep.builder()
                    .order(task.getProgress().getSteps().size() + 1)
                    .description("Prepare dataset")
                    .started(true)
                    .build();
            task.getProgress().getSteps().add(dataFetchStep);

            DatasetConfig datasetConfig = properties.getDatasetConfig();
            // The dataset fetch uses the same max points count as the segment splitter, taken from
            // the model's ML properties set in createModel.
            datasetConfig.setMaxPointsCount(model.getProperties().getSegmentSplitProperties().getMaxPointsCount());
            List<DataVector> dataset = datasetFetcher.fetchDataset(datasetConfig);
            dataFetchStep.setCompleted(true);
            dataFetchStep.setDurationMs(System.currentTimeMillis() - startTs);

            // Validation runs after the fetch step is marked complete, so a rejected dataset still
            // shows that step done before the build is cancelled.
            validateDataset(dataset);

            model = clusteringService.computeClusters(task, model, dataset);

            model.setStatus(ModelStatus.READY);

            long allEndTs = System.currentTimeMillis();
            metricService.incrementSuccessfulModelsBuild(tenantId.getId());
            metricService.recordSuccessfulReportDuration(tenantId.getId(), allEndTs - allStartTs);
            return model;
        } catch (Throwable th) {
            model.setStatus(ModelStatus.CANCELED);
            long allEndTs = System.currentTimeMillis();
            metricService.incrementFailedModelsBuild(tenantId.getId());
            metricService.recordFailedReportDuration(tenantId.getId(), allEndTs - allStartTs);
            log.error("Cluster model build failed {}", model, th);
            throw th;
        } finally {
            saveModel(model);
            long allEndTs = System.currentTimeMillis();
            log.info("Model Ready in {} ms", allEndTs - allStartTs);
            metricService.endRecordViewTaskProcessingTime(task.getId());
        }
    }

    /**
     * Rejects a null or empty dataset, and one with fewer than 50 points in total, counted over
     * every field's point list in every item. For example, 3 items with 2 fields of 8 points each
     * give 48 and fail, while 9 points per field give 54 and pass.
     */
    private void validateDataset(List<DataVector> dataset) {
        if (CollectionUtils.isEmpty(dataset)) {
            throw new BadConfiguredTaskException("No Items found for configured datasource");
        }
        long totalPoints = dataset.stream().mapToLong(dv -> dv.getPoints().values().stream()
                .mapToLong(List::size)
                .sum())
                .sum();
        if (totalPoints < 50) {
            throw new BadConfiguredTaskException("Found " + totalPoints + " points. But minimum 50 points required");
        }
    }

    /**
     * Reuses the stored model named by fromModelID, keeping its id so the later save replaces it,
     * or starts a new one. Either way its name, tenant, time, properties and dataset config are
     * overwritten and it is saved as QUEUED.
     */
    @SuppressWarnings("unchecked")
    private Model createModel(ModelProperties properties) {
        if (ModelType.CLUSTERING.equals(properties.getModelType())) {
            ClusterModel model;
            if (properties.getFromModelID() != null) {
                model = (ClusterModel) getModelById(properties.getFromModelID());
            } else {
                model = new ClusterModel();
            }

            DatasetConfig datasetConfig = properties.getDatasetConfig();

            // The business entity id is taken from any one of the dataset fields; an empty field
            // list throws NoSuchElementException.
            UUID businessEntityId = datasetConfig.getFields().stream()
                    .map(ViewField::getBusinessEntityId)
                    .findAny().orElseThrow();
            datasetConfig.setBusinessEntityId(businessEntityId);

            model.setTenantId(datasetConfig.getTenantId().getId());
            model.setName(properties.getName());
            model.setCreateTs(System.currentTimeMillis());
            model.setStatus(ModelStatus.QUEUED);
            model.setProperties(properties.getMlProperties());
            model.setType(ModelType.CLUSTERING);
            model.setDatasetConfig(datasetConfig);

            saveModel(model);

            return model;
        } else {
            throw new TrendzInternalException("model type not supported " + properties.getModelType());
        }
    }

}
