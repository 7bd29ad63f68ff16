package org.evriren.trendz.service.provider;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One timeseries point as the platform answers it: {"ts": ..., "value": "..."}.
 */
@Data
@NoArgsConstructor
public class TsData {
    private long ts;
    /**
     * Read as text, so a JSON number here arrives as its digits.
     */
    private String value;
}
