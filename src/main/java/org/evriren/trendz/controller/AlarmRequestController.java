/*
 * Accepts an alarm report request and hands the work to TaskService. The reply is the Task record
 * that submitTask returns, not a report.
 */
package org.evriren.trendz.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.service.alarm.AlarmRequest;
import org.evriren.trendz.service.alarm.AlarmRequestService;
import org.evriren.trendz.task.Task;
import org.evriren.trendz.task.TaskService;
import org.evriren.trendz.task.TaskType;

@RestController
@RequestMapping("/apiTrendz/alarm/")
public class AlarmRequestController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(AlarmRequestController.class);
    @Autowired
    private TaskService taskService;
    @Autowired
    private AlarmRequestService alarmRequestService;


    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/request", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Task> buildAlarmReportAsync(@RequestBody AlarmRequest alarmRequest) {
        // Tenant and JWT are read here, while the request is being handled, and captured by the
        // lambda. The report builder therefore gets the caller's identity whenever the task
        // service invokes it, without looking it up again.
        TenantId tenantId = getSecurityUser().getTenant();
        String jwtToken = getJwtToken();
        // The task service hands the lambda a task, which it forwards to buildAlarmReport with the
        // captured request, tenant and token.
        Task alarmReportTask = taskService.submitTask(TaskType.ALARM_REPORT, null, task -> alarmRequestService.buildAlarmReport(alarmRequest, task, tenantId, jwtToken));
        return ResponseEntity.ok(alarmReportTask);
    }

}
