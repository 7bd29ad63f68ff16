/*
 * Holds two tuning values with Lombok-generated accessors, equality and toString.
 */
package org.evriren.trendz.service.definition;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DiscoverConfig {

    /**
     * The defaults of 100 and 10 hold only after the no-args constructor, because the all-args
     * constructor overwrites both.
     */
    private int minItemToAnalyze = 100;
    private int analyzePercent = 10;

    public void setMinItemToAnalyze(int minItemToAnalyze) {
        this.minItemToAnalyze = minItemToAnalyze;
    }

    public void setAnalyzePercent(int analyzePercent) {
        this.analyzePercent = analyzePercent;
    }
}
