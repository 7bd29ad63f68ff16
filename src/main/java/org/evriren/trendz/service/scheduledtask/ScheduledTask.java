/*
 * Mutable Lombok bean for one scheduled task: its owner, enabled flag, status, scheduling settings
 * and jobs.
 */
package org.evriren.trendz.service.scheduledtask;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.trendz.security.JwtSecurityUser;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledTask {
    private UUID id;
    private JwtSecurityUser user;
    private boolean enabled;
    private ScheduledTaskStatus status;
    private long lastUpdateTime;

    private SchedulingConfig schedulingConfig;
    /**
     * The jobs to run, where each job names its own executor class.
     */
    private ScheduledJobCollection scheduledJobCollection;
}
