/*
 * Starts clustering runs and lets clients poll or cancel them by task id. Building goes through
 * MLService with the caller's tenant and JWT, while polling and cancelling work only on
 * ClusterTaskCache. A task is therefore visible to getTask only while the cache still holds it.
 */
package org.evriren.trendz.controller;

import java.util.Optional;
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
import org.evriren.trendz.ml.ClusterTaskCache;
import org.evriren.trendz.ml.MLService;
import org.evriren.trendz.ml.domain.ClusterTask;
import org.evriren.trendz.ml.util.FakeUtil;

@RestController
@RequestMapping("/apiTrendz/cluster")
public class ClusterController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(ClusterController.class);
    @Autowired
    private MLService mlService;
    @Autowired
    private ClusterTaskCache clusterTaskCache;
    @Autowired
    private FakeUtil fakeUtil;

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/build", method = RequestMethod.POST)
    @ResponseBody
    public ClusterTask buildClusters(@RequestBody String body) {
        // Runs for the caller's tenant with the caller's JWT and returns the ClusterTask that
        // MLService produces.
        return mlService.runAsyncClusterTask(getSecurityUser().getTenant(), getJwtToken());
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/get/{taskId}", method = RequestMethod.GET)
    @ResponseBody
    public ClusterTask getTask(@PathVariable("taskId") UUID taskId) {
        Optional<ClusterTask> task = clusterTaskCache.getTask(taskId);
        // An empty Optional is reported as expired through IllegalStateException, which
        // ExceptionHandlerController does not map. Unknown ids and tasks the cache no longer holds
        // therefore get the same error.
        if (task.isPresent()) {
            return task.get();
        } else {
            throw new IllegalStateException("Task " + taskId + " Expired. Contact Administrator");
        }
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/cancel/{taskId}", method = RequestMethod.GET)
    @ResponseBody
    public boolean cancelTask(@PathVariable("taskId") UUID taskId) {
        log.debug("User cancel task {}", taskId);
        // Returns true whether or not the cache held the task. The fixed reason "user cancel" goes
        // to the cache along with the id.
        clusterTaskCache.cancelTask(taskId, "user cancel");
        return true;
    }

}
