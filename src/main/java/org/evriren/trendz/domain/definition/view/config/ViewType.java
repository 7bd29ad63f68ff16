/*
 * The chart and display kinds a view can be rendered as.
 */
package org.evriren.trendz.domain.definition.view.config;

public enum ViewType {
    TABLE,
    BAR,
    LINE,
    HEATMAP,
    PIE,
    SCATTER_PLOT,
    BOX_PLOT,
    CARD,
    HEATMAP_CALENDAR,
    ANOMALY, CARD_WITH_LINE;
}
