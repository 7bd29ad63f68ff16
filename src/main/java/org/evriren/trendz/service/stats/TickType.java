/*
 * Kinds of tick; only VIEW_FIELD_TICK triggers StatsCollector's breakdown and clear.
 */
package org.evriren.trendz.service.stats;

public enum TickType {
    ROW_TICK,
    VIEW_FIELD_TICK,
    OTHER
}
