/*
 * Runs a scheduled anomaly search for one model and waits for it to end. It loads the user's JWT
 * and takes the model's dataset config. It moves the config's time window to begin where the
 * previous window ended and to end at this run's start time, and sets every runtime filter to ANY.
 * It then submits a FIND_ANOMALIES task whose body calls AnomalyService.discoverAnomalies. It
 * checks the task's status once a second until the status is READY or CANCELED, then returns the
 * job unchanged.
 */
package org.evriren.trendz.service.scheduledtask.anomaly;

import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.view.config.FilterCondition;
import org.evriren.trendz.ml.AnomalyService;
import org.evriren.trendz.ml.ModelService;
import org.evriren.trendz.ml.domain.DatasetConfig;
import org.evriren.trendz.ml.domain.Model;
import org.evriren.trendz.security.AuthenticationService;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.scheduledtask.ScheduledJob;
import org.evriren.trendz.service.scheduledtask.ScheduledJobExecutor;
import org.evriren.trendz.task.Task;
import org.evriren.trendz.task.TaskService;
import org.evriren.trendz.task.TaskStatus;
import org.evriren.trendz.task.TaskType;

@Service
@Slf4j
public class AnomalyJobExecutor implements ScheduledJobExecutor {
    private final AuthenticationService authenticationService;
    private final AnomalyService anomalyService;
    private final ModelService modelService;
    private final TaskService taskService;

    @Autowired
    public AnomalyJobExecutor(AuthenticationService authenticationService, AnomalyService anomalyService,
                              ModelService modelService, TaskService taskService) {
        this.authenticationService = authenticationService;
        this.anomalyService = anomalyService;
        this.modelService = modelService;
        this.taskService = taskService;
    }


    @Override
    public ScheduledJob goJob(ScheduledJob scheduledJob, JwtSecurityUser user) {
        log.info("Start anomaly job for {} {}", user, scheduledJob);
        long startExecutionTime = System.currentTimeMillis();
        // The cast expects an AnomalyJob; any other ScheduledJob type throws ClassCastException.
        AnomalyJob job = (AnomalyJob) scheduledJob;
        String jwtToken = authenticationService.loadJwtToken(user);
        UUID modelId = job.getModelId();
        Model model = modelService.getModelById(modelId);
        DatasetConfig datasetConfig = model.getDatasetConfig();
        datasetConfig.setJwtToken(jwtToken);

        // set value range to [old_end_ts; now()]
        datasetConfig.setStartTs(datasetConfig.getEndTs());
        // Example: with a stored end of 1000 and a start time of 5000, the window becomes [1000,
        // 5000].
        datasetConfig.setEndTs(startExecutionTime);
        // ignore runtime filters
        datasetConfig.getRuntimeFilters().forEach(f -> f.setCondition(FilterCondition.ANY));

        // The lambda captures the modified datasetConfig, so the submitted task searches the
        // narrowed window with the relaxed filters.
        Task submittedTask = taskService.submitTask(TaskType.FIND_ANOMALIES, modelId,
                (task) -> anomalyService.discoverAnomalies(task, modelId, datasetConfig));

        // The loop has no timeout, so the calling thread stays here for as long as the task
        // remains in any other status.
        while (!Set.of(TaskStatus.READY, TaskStatus.CANCELED).contains(submittedTask.getStatus())) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        log.info("Anomaly job finished in {} ms for {}", System.currentTimeMillis() - startExecutionTime, scheduledJob);
        return job;
    }
}
