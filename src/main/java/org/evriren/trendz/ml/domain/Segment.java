/*
 * One slice of an item's time series holding its ComplexTsPoint records, a double feature vector
 * and its earliest and latest timestamps.
 */
package org.evriren.trendz.ml.domain;

import java.util.List;
import java.util.UUID;

import lombok.Data;

@Data
public class Segment {

    private UUID itemId;
    private List<ComplexTsPoint> records;
    /**
     * Lombok's generated equals and hashCode compare this array by contents rather than by
     * reference.
     */
    private double [] features;

    private long maxTs;
    private long minTs;

    public Segment(){
    }

    public UUID getItemId() {
        return itemId;
    }

    public List<ComplexTsPoint> getRecords() {
        return records;
    }

    public double[] getFeatures() {
        return features;
    }

    public long getMaxTs() {
        return maxTs;
    }

    public long getMinTs() {
        return minTs;
    }
}
