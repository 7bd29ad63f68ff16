package org.evriren.trendz.service.provider;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One timeseries point as the platform answers it: {"ts": ..., "value": "..."}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TsData {
    private long ts;
    private String value;
}
