/*
 * Carries the gap-filling switch, the bucket unit and the strategy that FillGapService.process
 * reads; Lombok generates the constructors, accessors and builder.
 */
package org.evriren.trendz.service.view.proto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.evriren.trendz.domain.definition.view.config.DateAggregationUnit;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@ToString
public class FillGapSettings {

    private boolean enableFillGap;
    private DateAggregationUnit timeUnit;
    private FillGapStrategy fillGapStrategy;

    /**
     * Copies the three fields one by one.
     */
    public FillGapSettings(FillGapSettings that) {
        this.enableFillGap = that.enableFillGap;
        this.timeUnit = that.timeUnit;
        this.fillGapStrategy = that.fillGapStrategy;
    }

    /**
     * Fill gaps are disabled, and the unit and strategy are left null.
     */
    public static FillGapSettings getDefaultSettings() {
        return FillGapSettings.builder().enableFillGap(false).build();
    }
}
