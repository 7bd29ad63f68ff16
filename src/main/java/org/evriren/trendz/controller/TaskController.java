/*
 * Provides REST endpoints under /apiTrendz/task for reading a task by id and asking TaskService to
 * cancel it. Both are limited to TENANT_ADMIN or CUSTOMER_USER callers.
 */
package org.evriren.trendz.controller;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.evriren.trendz.task.Task;
import org.evriren.trendz.task.TaskService;

@RestController
@RequestMapping("/apiTrendz/task")
public class TaskController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(TaskController.class);

    @Autowired
    private TaskService taskService;

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/{taskId}", method = RequestMethod.GET)
    @ResponseBody
    public Task getTask(@PathVariable("taskId") UUID taskId) {

        // A null from TaskService is turned into an IllegalStateException naming the id, so the
        // client never receives an empty body.
        Task task = taskService.getTask(taskId);
        if (task != null) {
            return task;
        } else {
            throw new IllegalStateException("Task " + taskId + " Does not exist");
        }
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/cancel/{taskId}", method = RequestMethod.GET)
    @ResponseBody
    public boolean cancelTask(@PathVariable("taskId") UUID taskId) {
        // Cancellation is served over GET. True is returned once cancelTask returns without
        // throwing, which on its own does not show that the task has stopped.
        log.info("User cancel task {}", taskId);
        taskService.cancelTask(taskId);
        return true;
    }

}
