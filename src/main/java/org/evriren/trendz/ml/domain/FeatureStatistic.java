package org.evriren.trendz.ml.domain;

import lombok.Data;

/**
 * Min, max and average of one field over the whole data set, used to normalize its values.
 */
@Data
public class FeatureStatistic {

    /**
     * min equals max for a constant field, so the range can be zero.
     */
    private double min;
    private double max;
    private double avg;

}
