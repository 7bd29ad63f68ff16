/*
 * Holds one time slice of a telemetry query: start and end in epoch milliseconds, a bucket
 * interval in milliseconds and an aggregation name, with a readable toString.
 */
package org.evriren.trendz.service.provider;

import java.text.DecimalFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TelemetryPartitionQuery {
    private long startTs;
    private long endTs;
    private long interval;
    private String agg;

    private final static DecimalFormat df = new DecimalFormat("#.##");

    @Override
    public String toString() {
        // Example: an interval of 43,200,000 ms prints as 0.5 days, and a span of 86,400,000 ms
        // then gives interval_count 2. Times are shown in the JVM's default zone.
        return "TelemetryPartitionQuery(" +
                "startTs=" + ZonedDateTime.ofInstant(Instant.ofEpochMilli(startTs), ZoneId.systemDefault()) + ", " +
                "endTs=" + ZonedDateTime.ofInstant(Instant.ofEpochMilli(endTs), ZoneId.systemDefault()) + ", " +
                "interval=[" + df.format(interval / (double) TimeUnit.DAYS.toMillis(1)) + "] days, " +
                "interval_count=[" + df.format((endTs - startTs) / (double) interval) + "])" + ", " +
                "agg=" + agg;
    }
}
