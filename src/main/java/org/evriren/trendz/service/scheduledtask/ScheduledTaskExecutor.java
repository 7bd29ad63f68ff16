/*
 * Runs a claimed task's jobs in order, each through a Spring bean looked up by the job's executor
 * class, then saves the task with the jobs those executors return. A history record is created
 * IN_PROGRESS before any job runs. A processing-time metric is started alongside it. In finally,
 * the record gets its status, duration and any failure reason, and the metric is closed, whether
 * the jobs succeeded or not.
 */
package org.evriren.trendz.service.scheduledtask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.evriren.trendz.dao.scheduledtask.ScheduledTaskDao;
import org.evriren.trendz.service.metrics.ScheduledTaskMetricService;

@Service
public class ScheduledTaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTaskExecutor.class);

    @Autowired
    private ScheduledTaskDao scheduledTaskDao;

    @Autowired
    private ScheduledTaskHistoryRecordService scheduledTaskHistoryRecordService;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private ScheduledTaskMetricService metricService;

    public void executeTask(ScheduledTask task) throws Exception {
        ScheduledTaskHistoryRecord historyRecord = scheduledTaskHistoryRecordService.createHistoryRecord(task);

        metricService.startRecordScheduledTaskProcessingTime(historyRecord, task);

        try {
            List<ScheduledJob> updatedScheduledJob = new ArrayList<>();
            for (ScheduledJob scheduledJob : task.getScheduledJobCollection().getScheduledJobs()) {
                // A bean that is not a ScheduledJobExecutor fails the cast here; that exception is
                // caught below and recorded as FAILED.
                ScheduledJobExecutor jobExecutor = (ScheduledJobExecutor) context.getBean(scheduledJob.getExecutorClass());
                ScheduledJob currentUpdatedJob = jobExecutor.goJob(scheduledJob, task.getUser());
                // A null result is treated as a failure of the whole task.
                if (currentUpdatedJob == null) {
                    throw new IllegalStateException("Each job executor must return updated scheduled job object.");
                }
                updatedScheduledJob.add(currentUpdatedJob);
            }

            // The jobs are replaced and the task saved only after every job succeeds. If any job
            // throws, the task is not saved and the results of earlier jobs are discarded.
            task.getScheduledJobCollection().setScheduledJobs(updatedScheduledJob);
            scheduledTaskDao.save(task);

            historyRecord.setStatus(ScheduledTaskHistoryStatus.SUCCESSFUL);
            log.debug("Scheduled task was finished successfully");
        } catch (Exception e) {
            historyRecord.setStatus(ScheduledTaskHistoryStatus.FAILED);
            historyRecord.setFailureReason(getReasonFromException(e));
            log.error("Scheduled task was finished with error:", e);
            // Rethrown after recording, so the caller's catch logs the failure too.
            throw e;
        } finally {
            // Duration counts from the record's creation timestamp, so it includes the time spent
            // saving the record itself.
            historyRecord.setDuration(System.currentTimeMillis() - historyRecord.getRecordTimestamp());
            scheduledTaskHistoryRecordService.updateHistoryRecord(historyRecord);

            metricService.endRecordScheduledTaskProcessingTime(historyRecord.getId());
        }
    }

    /**
     * Builds the message, a newline and one stack frame per line. A null message becomes the text
     * "null" through string concatenation.
     */
    private String getReasonFromException(Exception e) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        String strStackTrace = Arrays.stream(stackTrace)
                .map(StackTraceElement::toString)
                .reduce((e1, e2) -> e1 + "\n" + e2).orElse("There is no stacktrace");
        String result = e.getMessage() + "\n" + strStackTrace;
        // Caps the reason at 1000 characters; a 2500-character result keeps its first 1000.
        return result.substring(0, Math.min(1000, result.length()));
    }
}
