/*
 * Runs a job for a given user and returns a job; it may throw any exception.
 */
package org.evriren.trendz.service.scheduledtask;

import org.evriren.trendz.security.JwtSecurityUser;

public interface ScheduledJobExecutor {
    ScheduledJob goJob(ScheduledJob scheduledJob, JwtSecurityUser user) throws Exception;
}
