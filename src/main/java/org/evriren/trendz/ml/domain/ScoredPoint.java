/*
 * Timestamp and score pair whose natural order is by timestamp alone, so sorting gives
 * chronological order.
 */
package org.evriren.trendz.ml.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ScoredPoint implements Comparable<ScoredPoint>{

    @Override
    public int compareTo(ScoredPoint that) {
        // Score is ignored: two points with equal t compare as 0.
        return Long.compare(this.t, that.t);
    }

    private long t;
    /**
     * Boxed, so a score may be null.
     */
    private Double s;

    public long getT(){
        return t;
    }

    public Double getS(){
        return s;
    }

}
