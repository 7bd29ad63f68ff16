/*
 * Describes one scheduled anomaly search, identified by its own id and the id of the model it runs
 * on. It names AnomalyJobExecutor as the class that runs it.
 */
package org.evriren.trendz.service.scheduledtask.anomaly;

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
public class AnomalyJob implements ScheduledJob {
    private UUID id;
    private UUID modelId;

    @Override
    public Class<? extends ScheduledJobExecutor> getExecutorClass() {
        return AnomalyJobExecutor.class;
    }
}
