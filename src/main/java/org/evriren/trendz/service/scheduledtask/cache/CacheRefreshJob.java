/*
 * Describes one scheduled cache refresh for a view config and records when the last refresh began.
 * CacheRefreshJobExecutor runs it.
 */
package org.evriren.trendz.service.scheduledtask.cache;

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
public class CacheRefreshJob implements ScheduledJob {

    private UUID id;
    private UUID viewConfigId;
    /**
     * Epoch millis. The executor uses this as the start of the next refresh window and overwrites
     * it with the start time of each completed run.
     */
    private long lastRefreshTime;

    @Override
    public Class<? extends ScheduledJobExecutor> getExecutorClass() {
        return CacheRefreshJobExecutor.class;
    }
}
