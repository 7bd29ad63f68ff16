/*
 * Holds a time range as two epoch-millisecond timestamps, with Lombok supplying the accessors,
 * builder and constructors.
 */
package org.evriren.trendz.service.cache;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TimeRange {
    private long startTs;
    private long endTs;

    @Override
    public String toString() {
        // Prints each millisecond timestamp next to its date-time in the JVM default zone, so the
        // text depends on the zone of the machine that renders it.
        return "TimeRange(" +
                "startTs= " + startTs + " [" + ZonedDateTime.ofInstant(Instant.ofEpochMilli(startTs),
                ZoneId.systemDefault()) + "]" +
                ", endTs= " + endTs + " [" + ZonedDateTime.ofInstant(Instant.ofEpochMilli(endTs),
                ZoneId.systemDefault()) + "]" +
                ", ";
    }
}
