/*
 * Serves runtime endpoints under /apiTrendz/view/runtime/ that build visualizations
 * asynchronously, poll and cancel build tasks, and debug or validate field scripts. A client posts
 * a ViewConfig to /run, gets back a ViewTask from ViewService, then polls /get/{taskId}, which
 * reads the task from ViewTaskCache; /cancel marks a cached task as cancelled. /run and /get first
 * check the tenant's subscription. When it is not valid they return a new ViewTask already marked
 * cancelled with the reason, not an error status. The script endpoints run ScriptFieldPreprocessor
 * on the field with the caller's tenant before debugging it or reporting validation errors.
 */
package org.evriren.trendz.controller;

import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.ViewTask;
import org.evriren.trendz.domain.script.ScriptDebugInfo;
import org.evriren.trendz.domain.script.ScriptProcessingException;
import org.evriren.trendz.service.script.ValidationScriptErrorInfo;
import org.evriren.trendz.exception.BadConfiguredTaskException;
import org.evriren.trendz.service.script.ScriptDebugService;
import org.evriren.trendz.service.script.ScriptFieldPreprocessor;
import org.evriren.trendz.service.view.ViewService;
import org.evriren.trendz.service.view.ViewTaskCache;
import org.evriren.trendz.subscription.SubscriptionState;

@RestController
@RequestMapping("/apiTrendz/view/runtime/")
public class ViewController extends BaseController {

    private final static Logger log = LoggerFactory.getLogger(ViewController.class);

    @Autowired
    private ViewService viewService;

    @Autowired
    private ViewTaskCache viewTaskCache;

    @Autowired
    private ScriptFieldPreprocessor scriptFieldPreprocessor;

    @Autowired
    private ScriptDebugService scriptDebugService;

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/run", method = RequestMethod.POST)
    @ResponseBody
    public ViewTask buildReportAsync(@RequestBody ViewConfig viewConfig) {
        // subscriptionService is not declared here, so it comes from BaseController; the check
        // runs before any build work is started.
        SubscriptionState subscriptionState = subscriptionService.getSubscriptionState(getJwtToken());
        if (!subscriptionState.isValid()) {
            log.warn("Trendz License not valid. Skip visualization build for tenant {}", getSecurityUser().getTenant());
            ViewTask viewTask = new ViewTask();
            viewTask.setCanceled(true);
            viewTask.setCancelReason("Trendz License not valid. " + subscriptionState.getErrorMsg());
            return viewTask;
        }
        // Returns right after scheduling; the build result is read later through getTask.
        return viewService.buildViewAsync(viewConfig, getSecurityUser().getTenant(), getJwtToken());
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/debugScript", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> debugScript(@RequestBody ScriptDebugInfo scriptDebugInfo
    ) {
        // The preprocessor's return value is discarded; an exception from it propagates and the
        // debug service is never called.
        scriptFieldPreprocessor.process(scriptDebugInfo.getViewField(), getSecurityUser().getTenant());
        ScriptDebugInfo result = scriptDebugService.process(scriptDebugInfo);
        return ResponseEntity
                .status(HttpStatus.OK)
                .body(result);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/validateScript", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> validateScript(@RequestBody ViewField viewField) {
        // Every validation outcome except an unexpected Throwable returns 200, with the error flag
        // in the body telling success from failure.
        try {
            scriptFieldPreprocessor.process(viewField, getSecurityUser().getTenant());
            return ResponseEntity.status(HttpStatus.OK).body(new ValidationScriptErrorInfo(false));
        } catch (BadConfiguredTaskException | IllegalArgumentException | NotImplementedException e) {
            ScriptProcessingException scriptException;
            // The cause is cast to ScriptProcessingException so its fixed message, line and column
            // can be reported.
            scriptException = (ScriptProcessingException) e.getCause();
            if (scriptException != null) {
                return ResponseEntity.status(HttpStatus.OK)
                        .body(new ValidationScriptErrorInfo(true,
                                scriptException.getFixedMessage(),
                                scriptException.getLine(),
                                scriptException.getColumn()));
            } else {
                // Without a cause no position is known, so -1 is sent for both line and column
                // alongside the exception message.
                return ResponseEntity.status(HttpStatus.OK).body(new ValidationScriptErrorInfo(true, e.getMessage(), -1, -1));
            }
        } catch (Throwable e) {
            // Any other failure gives 500 with only the error flag set, no message or position.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ValidationScriptErrorInfo(true));
        }
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/get/{taskId}", method = RequestMethod.GET)
    @ResponseBody
    public ViewTask getTask(@PathVariable("taskId") UUID taskId) {
        SubscriptionState subscriptionState = subscriptionService.getSubscriptionState(getJwtToken());
        if (!subscriptionState.isValid()) {
            log.warn("Trendz License not valid. Skip visualization build for tenant {}", getSecurityUser().getTenant());
            ViewTask viewTask = new ViewTask();
            viewTask.setCanceled(true);
            viewTask.setCancelReason("Trendz License not valid. " + subscriptionState.getErrorMsg());
            return viewTask;
        }
        // A task missing from the cache is reported as expired through IllegalStateException, not
        // as an empty result.
        Optional<ViewTask> task = viewTaskCache.getTask(taskId);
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
        // The literal "user cancel" is passed as the reason.
        viewTaskCache.cancelTask(taskId, "user cancel");
        // Always returns true, whatever the cache did with the id.
        return true;
    }

}
