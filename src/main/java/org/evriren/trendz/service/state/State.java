/*
 * Holds one state interval: a value with start and end timestamps in epoch milliseconds. Lombok
 * supplies the accessors, equality, a builder and both constructors.
 */
package org.evriren.trendz.service.state;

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
public class State {
    Object value;
    long startTs;
    long endTs;

    /**
     * Each timestamp is printed raw and also as a date-time in the JVM default zone, so the same
     * state can print differently on hosts with different zone settings.
     */
    @Override
    public String toString() {
        return "State(" +
                "value= " + value +
                ", startTs= " + startTs + " [" + ZonedDateTime.ofInstant(Instant.ofEpochMilli(startTs), ZoneId.systemDefault()) + "]" +
                ", endTs= " + endTs + " [" + ZonedDateTime.ofInstant(Instant.ofEpochMilli(endTs), ZoneId.systemDefault()) + "]" +
                ')';
    }
}
