/*
 * Runs a logging job: it casts the job to LoggingJob, writes the job's ID, the user and the job's
 * info at info level, and returns the same job object with nothing changed.
 */
package org.evriren.trendz.service.scheduledtask.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.scheduledtask.ScheduledJob;
import org.evriren.trendz.service.scheduledtask.ScheduledJobExecutor;

@Service
public class LoggingJobExecutor implements ScheduledJobExecutor {

    private static final Logger log = LoggerFactory.getLogger(LoggingJobExecutor.class);

    @Override
    public ScheduledJob goJob(ScheduledJob scheduledJob, JwtSecurityUser user) {
        // Any job that is not a LoggingJob fails here with ClassCastException before anything is
        // logged.
        var job = ((LoggingJob)scheduledJob);
        log.info("LoggingJobExecutor: Logging job (ID = {}, User ID = {}), info = {}", job.getId(), user, job.getInfo());
        return scheduledJob;
    }
}
