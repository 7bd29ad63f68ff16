/*
 * Scheduled job holding only an id and an info text; Lombok supplies the builder and both
 * constructors.
 */
package org.evriren.trendz.service.scheduledtask.logging;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.trendz.service.scheduledtask.ScheduledJob;
import org.evriren.trendz.service.scheduledtask.ScheduledJobExecutor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class LoggingJob implements ScheduledJob {
    private UUID id;
    private String info;

    /**
     * Names LoggingJobExecutor as the ScheduledJobExecutor class that runs this job.
     */
    @Override
    public Class<? extends ScheduledJobExecutor> getExecutorClass() {
        return LoggingJobExecutor.class;
    }
}
