package org.evriren.trendz.ml.domain;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A schema-less point that holds a single value.
 * @see ComplexTsPoint
 */
@Data
@AllArgsConstructor
public class SimpleTsPoint {
    /**
     * Epoch timestamp of the point; consumers sort series by this value.
     */
    private long ts;
    private  double value;
}
