/*
 * Stores whether computed telemetry is saved on a schedule, the task that does it, and how often
 * it runs as a DateAggregationUnit plus a count. The class offers a field-by-field copy
 * constructor and a factory for the default settings.
 */
package org.evriren.trendz.domain.definition.view.config;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SavingCalculatedTelemetrySettings {
    private boolean enable;
    private UUID taskId;
    private DateAggregationUnit executionTimeUnit;
    private int executionTimeUnitCount;

    public SavingCalculatedTelemetrySettings(SavingCalculatedTelemetrySettings that) {
        this.enable = that.enable;
        this.taskId = that.taskId;
        this.executionTimeUnit = that.executionTimeUnit;
        this.executionTimeUnitCount = that.executionTimeUnitCount;
    }

    /**
     * Defaults are disabled with no task id, and an execution interval of one DAY unit.
     */
    public static SavingCalculatedTelemetrySettings getDefaultSettings() {
        return builder()
                .enable(false)
                .taskId(null)
                .executionTimeUnit(DateAggregationUnit.DAY)
                .executionTimeUnitCount(1)
                .build();
    }
}
