/*
 * Holds a view's report-cache options as a Lombok data class with getters, setters, a builder and
 * constructors. A copy constructor duplicates another instance, and getDefaultSettings gives the
 * preset values.
 */
package org.evriren.trendz.domain.definition.view.config;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CacheSettings {

    /**
     * Boxed, unlike the other flags, so it can be left null as well as true or false.
     */
    private Boolean useReportCache;

    private boolean usePersistedCacheTelemetry;

    private DateAggregationType cachingDateAggregation;

    private boolean autoRefreshCache;
    private UUID taskId;

    private DateAggregationUnit refreshFrequencyTimeUnit;
    private int refreshFrequencyTimeUnitCount;

    /**
     * Copies each field one by one; the enum and UUID values are shared with the source rather
     * than rebuilt.
     */
    public CacheSettings(CacheSettings that) {
        this.useReportCache = that.useReportCache;
        this.usePersistedCacheTelemetry = that.usePersistedCacheTelemetry;
        this.cachingDateAggregation = that.cachingDateAggregation;
        this.autoRefreshCache = that.autoRefreshCache;
        this.taskId = that.taskId;
        this.refreshFrequencyTimeUnit = that.refreshFrequencyTimeUnit;
        this.refreshFrequencyTimeUnitCount = that.refreshFrequencyTimeUnitCount;
    }

    /**
     * Caching is on at full-date granularity. Auto refresh is off with no task, while the refresh
     * interval is still preset to every 1 day.
     */
    public static CacheSettings getDefaultSettings(){
        return CacheSettings.builder()
                .useReportCache(true)
                .usePersistedCacheTelemetry(false)
                .cachingDateAggregation(DateAggregationType.FULL_DATE)
                .autoRefreshCache(false)
                .taskId(null)
                .refreshFrequencyTimeUnit(DateAggregationUnit.DAY)
                .refreshFrequencyTimeUnitCount(1)
                .build();
    }
}
