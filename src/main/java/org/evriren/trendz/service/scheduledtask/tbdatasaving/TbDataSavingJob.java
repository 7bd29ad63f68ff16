/*
 * Holds the state of a scheduled telemetry-saving job: its id, the view config to run, a time
 * unit, and the end of the last processed window. getExecutorClass routes the job to
 * TbDataSavingJobExecutor.
 */
package org.evriren.trendz.service.scheduledtask.tbdatasaving;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.trendz.domain.definition.view.config.DateAggregationUnit;
import org.evriren.trendz.service.scheduledtask.ScheduledJob;
import org.evriren.trendz.service.scheduledtask.ScheduledJobExecutor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TbDataSavingJob implements ScheduledJob {
    private UUID id;
    private UUID viewConfigId;
    private DateAggregationUnit timeUnit;
    /**
     * Defaults to 0 when not set, so a first run's window starts at epoch 0.
     */
    private long lastExecutionTime;

    @Override
    public Class<? extends ScheduledJobExecutor> getExecutorClass() {
        return TbDataSavingJobExecutor.class;
    }
}
