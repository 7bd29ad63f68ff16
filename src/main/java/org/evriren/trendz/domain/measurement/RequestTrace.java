/*
 * Request-level timings and REST call counts, per-field traces and leftover measurements;
 * TraceBuilder fills every field.
 */
package org.evriren.trendz.domain.measurement;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class RequestTrace {
    private long totalTime;
    private long initTime;
    private long postTime;
    private long fieldsProcessTime;
    private long waitFilterTime;
    private long restRequestTime;
    private long restRequestCount;

    private List<FieldTrace> fieldTraces = new ArrayList<>();
    private List<MeasurementInfo> others = new ArrayList<>();

    @JsonIgnore
    public long getUntracked() {
        return totalTime - initTime - postTime - fieldsProcessTime;
    }
}
