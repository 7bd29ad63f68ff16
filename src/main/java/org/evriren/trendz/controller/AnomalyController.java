/*
 * Exposes anomaly discovery, lookup and deletion for ML models. Discovery and item point reads
 * need the caller's tenant and JWT, which are written onto a DatasetConfig before AnomalyService
 * is called; reads by filter and deletion by task pass straight through. Deleting by model first
 * removes that model's anomaly tasks through TaskService and then the stored anomalies.
 */
package org.evriren.trendz.controller;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.evriren.trendz.ml.AnomalyService;
import org.evriren.trendz.ml.ModelService;
import org.evriren.trendz.ml.anomaly.AnomalyFilter;
import org.evriren.trendz.ml.domain.Anomaly;
import org.evriren.trendz.ml.domain.DatasetConfig;
import org.evriren.trendz.ml.domain.ItemDataFilter;
import org.evriren.trendz.ml.domain.Model;
import org.evriren.trendz.ml.domain.SimpleTsPoint;
import org.evriren.trendz.task.Task;
import org.evriren.trendz.task.TaskService;

@RestController
@RequestMapping("/apiTrendz/anomaly")
public class AnomalyController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(AnomalyController.class);
    @Autowired
    private AnomalyService anomalyService;
    @Autowired
    private ModelService modelService;
    @Autowired
    private TaskService taskService;

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/discover/{modelId}", method = RequestMethod.POST)
    @ResponseBody
    public Task discoverAnomalies(
            @PathVariable("modelId") UUID modelId,
            @RequestBody DatasetConfig datasetConfig) {
        // Any tenant id or token sent in the body is overwritten with the caller's own, so
        // discovery runs for the authenticated tenant.
        datasetConfig.setTenantId(getSecurityUser().getTenant());
        datasetConfig.setJwtToken(getJwtToken());

        // Returns the Task from discoverAnomaliesAsync, so the client receives a task record
        // rather than anomalies.
        return anomalyService.discoverAnomaliesAsync(modelId, datasetConfig);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/get", method = RequestMethod.POST)
    @ResponseBody
    public List<Anomaly> getAnomalies(@RequestBody AnomalyFilter filter) {
        // Only the service call is timed, and the time is logged with the result count. For
        // example, 42 anomalies found in 130 ms log "get 42 anomalies took 130 ms".
        long start = System.currentTimeMillis();
        List<Anomaly> anomalies = anomalyService.getAnomalies(filter);
        log.info("get {} anomalies took {} ms", anomalies.size(), System.currentTimeMillis() - start);
        return anomalies;
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/removeForModel/{modelId}", method = RequestMethod.DELETE)
    @ResponseBody
    public boolean removeByModelId(@PathVariable("modelId") UUID modelId) {
        // Tasks are removed before the anomalies. Only the result of removeByModelId is returned,
        // so the outcome of each removeTaskById is not reported.
        List<Task> tasks = taskService.findAnomalyTasksForModel(modelId);
        tasks.forEach(t -> taskService.removeTaskById(t.getId()));
        return anomalyService.removeByModelId(modelId);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/removeForTask/{taskId}", method = RequestMethod.DELETE)
    @ResponseBody
    public boolean removeByTaskId(@PathVariable("taskId") UUID taskId) {
        return anomalyService.removeByTaskId(taskId);
    }


    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/itemPoints", method = RequestMethod.POST)
    @ResponseBody
    public Map<UUID, List<SimpleTsPoint>> getItemFieldValues(@RequestBody ItemDataFilter filter) {
        // A model with this id must exist: the dataset config comes from the stored model, not the
        // request, and a null model makes the next line throw NullPointerException.
        Model model = modelService.getModelById(filter.getModelId());
        DatasetConfig datasetConfig = model.getDatasetConfig();
        // Tenant and token are set on the model's dataset config before it is passed on with the
        // filter's field id, item name and time range.
        datasetConfig.setTenantId(getSecurityUser().getTenant());
        datasetConfig.setJwtToken(getJwtToken());
        return anomalyService.getItemFieldValues(datasetConfig, filter.getViewFieldId(), filter.getItemName(), filter.getStartTs(), filter.getEndTs());
    }


}
