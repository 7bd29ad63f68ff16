/*
 * Exposes REST endpoints under /apiTrendz/model that hand each request to ModelService or
 * TaskService. The services list, read, build and delete models, store auto-discovery settings and
 * return a model's anomaly tasks. Spring Security limits every endpoint to callers holding the
 * TENANT_ADMIN or CUSTOMER_USER authority. For a new model, the tenant and JWT token come from the
 * current caller and overwrite whatever the request body held.
 */
package org.evriren.trendz.controller;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.evriren.trendz.ml.AutoDiscoverySettings;
import org.evriren.trendz.ml.ModelService;
import org.evriren.trendz.ml.domain.Model;
import org.evriren.trendz.ml.domain.ModelLite;
import org.evriren.trendz.ml.domain.ModelProperties;
import org.evriren.trendz.task.Task;
import org.evriren.trendz.task.TaskService;

@RestController
@RequestMapping("/apiTrendz/model")
public class ModelController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(ModelController.class);

    @Autowired
    private ModelService modelService;

    @Autowired
    private TaskService taskService;

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/getAll", method = RequestMethod.GET)
    @ResponseBody
    public List<ModelLite> getAllModels() {
        // The list is scoped to the caller's tenant and takes no tenant from the request.
        return modelService.getAllModels(getSecurityUser().getTenant());
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/get/{modelId}", method = RequestMethod.GET)
    @ResponseBody
    public Model getModel(@PathVariable("modelId") UUID modelId) {
        // Spring binds the path segment to a UUID, so a malformed id fails binding before this
        // method runs.
        return modelService.getModelById(modelId);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    @ResponseBody
    public Task createModel(@RequestBody ModelProperties props) {
        // Tenant id and JWT token are written into the dataset config before the build starts, so
        // the asynchronous build carries the caller's identity rather than values from the body.
        props.getDatasetConfig().setTenantId(this.getSecurityUser().getTenant());
        props.getDatasetConfig().setJwtToken(this.getJwtToken());
        // The returned Task describes the background build, not the finished model.
        return modelService.buildModelAsync(props);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/delete/{modelId}", method = RequestMethod.DELETE)
    @ResponseBody
    public boolean deleteModel(@PathVariable("modelId") UUID modelId) {
        return modelService.deleteModel(modelId);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/tasks/{modelId}", method = RequestMethod.GET)
    @ResponseBody
    public List<Task> getModelTasks(@PathVariable("modelId") UUID modelId) {
        // Only anomaly tasks are returned, as TaskService selects them for this model id.
        return taskService.findAnomalyTasksForModel(modelId);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/tasks/autodiscover/", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> autodiscoverSetSettings(@RequestBody AutoDiscoverySettings settings) {
        // The caller's security user goes to the service with the settings, and whatever it
        // returns is sent back with status 200.
        var newSettings = modelService.autodiscoverSetSettings(settings, this.getSecurityUser());
        return ResponseEntity.ok(newSettings);
    }

}
