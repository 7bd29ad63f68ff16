/*
 * Holds a repeating schedule: a first delay, then a fixed delay between runs, both measured in one
 * TimeUnit.
 */
package org.evriren.trendz.service.scheduledtask;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SchedulingConfig {
    private long initialDelay;
    private long regularDelay;
    private TimeUnit delayTimeUnit;

    /**
     * Copies the three fields one by one. TimeUnit is an enum, so the copy shares no mutable state
     * with the source.
     */
    public SchedulingConfig(SchedulingConfig that) {
        initialDelay = that.initialDelay;
        regularDelay = that.regularDelay;
        delayTimeUnit = that.delayTimeUnit;
    }

    @Override
    public String toString() {
        // For 5, 10 and MINUTES this yields "SchedulingConfig(5 + every 10 MINUTES)".
        return "SchedulingConfig(" + initialDelay + " + every " + regularDelay + " " + delayTimeUnit.toString() + ")";
    }
}
