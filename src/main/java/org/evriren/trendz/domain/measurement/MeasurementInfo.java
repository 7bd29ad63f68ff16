/*
 * Holds one timed task: its type, parameters and three timestamps, with the execution time derived
 * from two of them. Lombok supplies accessors, constructors and a builder, and toString is
 * replaced.
 */
package org.evriren.trendz.domain.measurement;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class MeasurementInfo {

    private MeasuredTaskType type;
    private MeasurementParameters measurementParameters;
    private long scheduleTs;
    private long runtimeStartTs;
    private long runtimeEndTs;

    /**
     * JsonIgnore keeps this derived value out of serialized output; for example, start 1000 and
     * end 1250 give 250.
     */
    @JsonIgnore
    public long getExecutionTime() {
        return runtimeEndTs - runtimeStartTs;
    }

    @Override
    public String toString() {
        // Values are right-padded to fixed widths so consecutive entries line up in columns;
        // longer values are left unchanged.
        return "MeasurementInfo: " +
                "type = " + StringUtils.rightPad(type.toString() + " ", 30) +
                " scheduleTs = " + StringUtils.rightPad(scheduleTs + " ", 15) +
                " runtimeStartTs = " + StringUtils.rightPad(runtimeStartTs + " ", 15) +
                " runtimeEndTs = " + StringUtils.rightPad(runtimeEndTs + " ", 15) +
                " runtime duration = " + StringUtils.rightPad((runtimeEndTs - runtimeStartTs) + " ", 15) +
                measurementParameters.toString();
    }
}
