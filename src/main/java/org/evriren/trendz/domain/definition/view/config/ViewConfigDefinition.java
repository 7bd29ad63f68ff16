/*
 * A view's chart display options: flags for showing the x axis, y axis and series, each with a
 * text label. Lombok's @Data and no-argument constructor make it a mutable bean whose flags start
 * false and labels null.
 */
package org.evriren.trendz.domain.definition.view.config;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ViewConfigDefinition {
    private boolean showXAxis;
    private boolean showYAxis;
    private boolean showSeries;

    private String xAxisLabel;
    private String yAxisLabel;
    private String seriesLabel;

    /**
     * Copies all six fields. Because they are booleans and immutable Strings, later changes to
     * either object never affect the other. A null argument throws NullPointerException.
     */
    public ViewConfigDefinition(ViewConfigDefinition that) {
        this.showXAxis = that.showXAxis;
        this.showYAxis = that.showYAxis;
        this.showSeries = that.showSeries;

        this.xAxisLabel = that.xAxisLabel;
        this.yAxisLabel = that.yAxisLabel;
        this.seriesLabel = that.seriesLabel;
    }

    /**
     * The lowercase x makes the JavaBeans property name xAxisLabel, matching the field. A
     * getXAxisLabel getter would give XAxisLabel instead.
     */
    public String getxAxisLabel() {
        return xAxisLabel;
    }

    public void setxAxisLabel(String xAxisLabel) {
        this.xAxisLabel = xAxisLabel;
    }

    public String getyAxisLabel() {
        return yAxisLabel;
    }

    public void setyAxisLabel(String yAxisLabel) {
        this.yAxisLabel = yAxisLabel;
    }

    public String getSeriesLabel() {
        return seriesLabel;
    }

    public void setSeriesLabel(String seriesLabel) {
        this.seriesLabel = seriesLabel;
    }

    public boolean isShowXAxis() {
        return showXAxis;
    }

    public boolean isShowYAxis() {
        return showYAxis;
    }

    public boolean isShowSeries() {
        return showSeries;
    }

    public void setShowXAxis(boolean showXAxis) {
        this.showXAxis = showXAxis;
    }

    public void setShowYAxis(boolean showYAxis) {
        this.showYAxis = showYAxis;
    }

    public void setShowSeries(boolean showSeries) {
        this.showSeries = showSeries;
    }
}
