package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A latest value of an entity key: {"ts": ..., "value": "..."}.
 */
@Data
@NoArgsConstructor
public class TsValue {
    private long ts;
    /**
     * Read as text, so a JSON number here arrives as its digits.
     */
    private String value;
}
