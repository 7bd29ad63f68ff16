/*
 * Refreshes the cached data of one view for the time since its previous refresh. It loads the view
 * config as the user and narrows the date picker to [lastRefreshTime, now]. It returns early if
 * that span lies within a single caching unit. Otherwise it turns on persisted cache telemetry,
 * calls ViewService.buildView to fill the cache, and stores this run's start time as the new
 * lastRefreshTime.
 */
package org.evriren.trendz.service.scheduledtask.cache;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalUnit;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.view.config.CacheSettings;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.DatePickerConfig;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.security.AuthenticationService;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.ViewConfigService;
import org.evriren.trendz.service.cache.TimeRange;
import org.evriren.trendz.service.scheduledtask.ScheduledJob;
import org.evriren.trendz.service.scheduledtask.ScheduledJobExecutor;
import org.evriren.trendz.service.view.ViewService;

@Service
@Slf4j
public class CacheRefreshJobExecutor implements ScheduledJobExecutor {

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private ViewConfigService viewConfigService;

    @Autowired
    private ViewService viewService;

    @Override
    public ScheduledJob goJob(ScheduledJob scheduledJob, JwtSecurityUser user) {
        log.info("Start cache refresh job for {} {}", user, scheduledJob);
        CacheRefreshJob job = (CacheRefreshJob) scheduledJob;
        long startExecutionTime = System.currentTimeMillis();
        String jwtToken = authenticationService.loadJwtToken(user);
        // orElseThrow throws NoSuchElementException when no config with that id is found for this
        // user.
        ViewConfig viewConfig = viewConfigService.findConfigById(jwtToken, user, job.getViewConfigId())
                .orElseThrow();

        // limit the view range to the period since the last refresh
        DatePickerConfig datePicker = viewConfig.getDatePickerConfig();
        datePicker.setStartTs(job.getLastRefreshTime());
        datePicker.setEndTs(startExecutionTime);
        // A skipped run leaves lastRefreshTime unchanged, so the window keeps growing until it
        // crosses a unit boundary.
        if (isTooShortTimeRange(viewConfig)) return job; // do nothing

        CacheSettings cacheSettings = viewConfig.getCacheSettings();
        cacheSettings.setUsePersistedCacheTelemetry(true);

        // just refresh cache - call the buildView method
        log.info("Scheduled cache refresh, range {} for P{}", new TimeRange(datePicker.getStartTs(), datePicker.getEndTs()), scheduledJob);
        // The built view is discarded; only the cache this call fills matters here.
        viewService.buildView(viewConfig, user.getTenant(), jwtToken);

        // This is set only after buildView returns. If buildView throws, the same window is tried
        // again on the next run.
        job.setLastRefreshTime(startExecutionTime);
        log.info("Cache refresh job finished in {} ms for {}",
                System.currentTimeMillis() - startExecutionTime, scheduledJob);
        return job;
    }

    /**
     * Reports whether start and end, taken in the view's time zone, fall in the same
     * caching-aggregation unit.
     */
    private boolean isTooShortTimeRange(ViewConfig viewConfig) {
        DatePickerConfig datePicker = viewConfig.getDatePickerConfig();
        // ZoneId.of throws for a tz name it cannot parse.
        ZoneId requestZoneId = ZoneId.of(viewConfig.getTzName());
        TemporalUnit timeUnit = DateAggregationType.mapDateAggregationToChronoUnit(viewConfig.getCacheSettings().getCachingDateAggregation());
        ZonedDateTime startDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(datePicker.getStartTs()), requestZoneId);
        ZonedDateTime endDate =   ZonedDateTime.ofInstant(Instant.ofEpochMilli(datePicker.getEndTs()), requestZoneId);
        ZonedDateTime truncatedStartDate = DateAggregationType.extendedTruncateTo(startDate, timeUnit);
        ZonedDateTime truncatedEndDate = DateAggregationType.extendedTruncateTo(endDate, timeUnit);
        // Example: with an hourly unit, if 10:15 and 10:50 both truncate to 10:00, between gives 0
        // and the run is skipped. With an end of 11:05 it gives 1, and the refresh runs.
        boolean result = timeUnit.between(truncatedStartDate, truncatedEndDate) == 0;
        if (result) {
            log.warn("Cache refresh job will skip the execution because of too small range ({} - {} of timeunit {})", startDate, endDate, timeUnit);
        }
        return result;
    }
}
