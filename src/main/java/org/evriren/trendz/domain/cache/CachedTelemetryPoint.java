/*
 * One timestamped value in a cached series, with Lombok-generated members and a shallow copy
 * constructor.
 */
package org.evriren.trendz.domain.cache;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CachedTelemetryPoint {
    private long ts;
    private Object value;

    public CachedTelemetryPoint(CachedTelemetryPoint that) {
        this.ts = that.ts;
        this.value = that.value;
    }

    @Override
    public String toString() {
        // Reads ts as epoch milliseconds and shows it in the JVM's default zone, so output differs
        // between hosts.
        return "CachedTelemetryPoint(ts = " + ts + " [" + ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts), ZoneId.systemDefault()) + "], value = " + value + ")";
    }
}
