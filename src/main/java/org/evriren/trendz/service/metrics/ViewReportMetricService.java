/*
 * Publishes report metrics through Micrometer: counters of started, successful, failed and lost
 * reports, distribution summaries of report durations in milliseconds, and gauges for the number
 * of running tasks and for each task's elapsed time. Each counter and summary exists twice, once
 * tagged with tenant "All" and built when the service is constructed, and once per tenant, built
 * on first use by computeIfAbsent and cached in a concurrent map keyed by tenant id. Every
 * increment or record therefore updates both the global meter and the tenant's meter. Per-task
 * duration gauges are registered by startRecordViewTaskProcessingTime and are unregistered only
 * when endRecordViewTaskProcessingTime is called with the same task id.
 */
package org.evriren.trendz.service.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.runtime.ViewTask;
import org.evriren.trendz.service.provider.TbCustomerRelationService;

/**
 * Provides all required for metrics of View Reports
 */
@Service
public class ViewReportMetricService extends MetricService {
    private static final Logger log = LoggerFactory.getLogger(ViewReportMetricService.class);

    /**
     * Set only by the collection-only initializeCurrentReportsGauge, so it stays null until that
     * method runs.
     */
    private Gauge currentReportsGauge;
    /**
     * These field initializers run after the superclass constructor returns, so they register with
     * whatever meterRegistry that constructor set up. The tenant and tenant_name values of "All"
     * keep these global series apart from the per-tenant series that share the same meter names.
     */
    private final Counter allReportsCounter = Counter.builder("trendz.reports.count.all")
            .description("How many reports were started")
            .baseUnit("Report")
            .tag("tenant", "All")
            .tag("tenant_name", "All")
            .register(meterRegistry);
    private final Counter successfulReportsCounter = Counter.builder("trendz.reports.count.successful")
            .description("How many reports were finished successful")
            .baseUnit("Report")
            .tag("tenant", "All")
            .tag("tenant_name", "All")
            .register(meterRegistry);
    private final Counter failedReportsCounter = Counter.builder("trendz.reports.count.failed")
            .description("How many reports were failed")
            .baseUnit("Report")
            .tag("tenant", "All")
            .tag("tenant_name", "All")
            .register(meterRegistry);
    private final Counter lostReportsCounter = Counter.builder("trendz.reports.count.lost")
            .description("How many reports were lost (by pod's death)")
            .baseUnit("Report")
            .tag("tenant", "All")
            .tag("tenant_name", "All")
            .register(meterRegistry);
    /**
     * Duration summaries record plain long values that callers supply in milliseconds. This "all"
     * summary takes both successful and failed durations, so its count is the sum of the two other
     * global summaries' counts.
     */
    private final DistributionSummary reportsDurationAllSummary = DistributionSummary.builder("trendz.reports.duration.all")
            .description("Duration of each of all reports")
            .baseUnit("Millis")
            .tag("tenant", "All")
            .tag("tenant_name", "All")
            .register(meterRegistry);
    private final DistributionSummary reportsDurationSuccessfulSummary = DistributionSummary.builder("trendz.reports.duration.successful")
            .description("Duration of each of successful reports")
            .baseUnit("Millis")
            .tag("tenant", "All")
            .tag("tenant_name", "All")
            .register(meterRegistry);
    private final DistributionSummary reportsDurationFailedSummary = DistributionSummary.builder("trendz.reports.duration.failed")
            .description("Duration of each of failed reports")
            .baseUnit("Millis")
            .tag("tenant", "All")
            .tag("tenant_name", "All")
            .register(meterRegistry);
    /**
     * One map per meter kind, keyed by tenant id. ConcurrentHashMap.computeIfAbsent applies the
     * builder at most once per key, so concurrent first calls for a new tenant still register a
     * single meter per kind.
     */
    private final Map<UUID, Gauge> tenantIdToCurrentReportsGaugeMap = new ConcurrentHashMap<>();
    private final Map<UUID, Counter> tenantIdToAllReportsCounterMap = new ConcurrentHashMap<>();
    private final Map<UUID, Counter> tenantIdToSuccessfulReportsCounterMap = new ConcurrentHashMap<>();
    private final Map<UUID, Counter> tenantIdToFailedReportsCounterMap = new ConcurrentHashMap<>();
    private final Map<UUID, Counter> tenantIdToLostReportsCounterMap = new ConcurrentHashMap<>();
    private final Map<UUID, DistributionSummary> tenantIdToReportsDurationAllSummaryMap = new ConcurrentHashMap<>();
    private final Map<UUID, DistributionSummary> tenantIdToReportsDurationSuccessfulSummaryMap = new ConcurrentHashMap<>();
    private final Map<UUID, DistributionSummary> tenantIdToReportsDurationFailedSummaryMap = new ConcurrentHashMap<>();

    /**
     * Keyed by view task id rather than tenant id, holding one elapsed-time gauge per running
     * task.
     */
    private final Map<UUID, Gauge> viewTaskToGaugeMap = new ConcurrentHashMap<>();

    /**
     * Field-injected, so it is used only inside the meter-building lambdas, which run on first use
     * rather than during construction. The tenant name it returns is stored as a tag when the
     * meter is first built and never refreshed.
     */
    @Autowired
    private TbCustomerRelationService tbCustomerRelationService;

    public ViewReportMetricService(MeterRegistry meterRegistry) {
        super(meterRegistry);
    }

    /**
     * Initializes gauge metrics to represent current report tasks quantity
     * @param viewTasks collection of current view tasks
     */
    public void initializeCurrentReportsGauge(Collection<?> viewTasks) {
        // The gauge reads viewTasks.size() at every scrape, so the caller must pass the live
        // collection it adds running tasks to and removes them from. Micrometer holds this object
        // weakly by default, so the caller must also keep the collection reachable. Registering
        // again with the same name and tags returns the existing meter, so a later call with a
        // different collection is not tracked.
        currentReportsGauge = Gauge.builder("trendz.reports.count.current", viewTasks, Collection::size)
                .description("Count of current launched view tasks")
                .baseUnit("Report")
                .tag("tenant", "All")
                .tag("tenant_name", "All")
                .register(meterRegistry);
    }

    /**
     * Initializes gauge metrics to represent quantity of current report tasks for requested tenant
     * @param tenantId to track
     * @param viewTasks collection of current view tasks
     */
    public void initializeCurrentReportsGauge(UUID tenantId, Collection<?> viewTasks) {
        // Registers under the same name as the global gauge but with this tenant's tags. Only the
        // first call per tenant builds a gauge; later calls with another collection return the
        // cached gauge and leave it unchanged.
        tenantIdToCurrentReportsGaugeMap.computeIfAbsent(tenantId, key ->
                Gauge.builder("trendz.reports.count.current", viewTasks, Collection::size)
                        .description("Count of current launched tasks of particular tenant")
                        .baseUnit("Report")
                        .tag("tenant", key.toString())
                        .tag("tenant_name", tbCustomerRelationService.getTenantName(key))
                        .register(meterRegistry));
    }

    /**
     * Increments counters of all launched report tasks
     */
    public void incrementAllReportsCounter(UUID tenantId) {
        // The global counter is incremented before the tenant counter is looked up or created. For
        // example, two starts for tenant A and one for tenant B leave All at 3, A at 2 and B at 1.
        allReportsCounter.increment();
        tenantIdToAllReportsCounterMap.computeIfAbsent(tenantId, key ->
                Counter.builder("trendz.reports.count.all")
                        .description("How many reports were started")
                        .baseUnit("Report")
                        .tag("tenant", key.toString())
                        .tag("tenant_name", tbCustomerRelationService.getTenantName(key))
                        .register(meterRegistry))
                .increment();
    }

    /**
     * Same global-then-tenant pattern as incrementAllReportsCounter, applied to the successful
     * series.
     */
    public void incrementSuccessfulReportsCounter(UUID tenantId) {
        successfulReportsCounter.increment();
        tenantIdToSuccessfulReportsCounterMap.computeIfAbsent(tenantId, key ->
                        Counter.builder("trendz.reports.count.successful")
                                .description("How many reports were successful")
                                .baseUnit("Report")
                                .tag("tenant", key.toString())
                                .tag("tenant_name", tbCustomerRelationService.getTenantName(key))
                                .register(meterRegistry))
                .increment();
    }

    /**
     * Same pattern, applied to the failed series.
     */
    public void incrementFailedReportsCounter(UUID tenantId) {
        failedReportsCounter.increment();
        tenantIdToFailedReportsCounterMap.computeIfAbsent(tenantId, key ->
                        Counter.builder("trendz.reports.count.failed")
                                .description("How many reports were failed")
                                .baseUnit("Report")
                                .tag("tenant", key.toString())
                                .tag("tenant_name", tbCustomerRelationService.getTenantName(key))
                                .register(meterRegistry))
                .increment();
    }

    /**
     * Same pattern, applied to the lost series.
     */
    public void incrementLostReportsCounter(UUID tenantId) {
        lostReportsCounter.increment();
        tenantIdToLostReportsCounterMap.computeIfAbsent(tenantId, key ->
                        Counter.builder("trendz.reports.count.lost")
                                .description("How many reports were lost (by pod's death)")
                                .baseUnit("Report")
                                .tag("tenant", key.toString())
                                .tag("tenant_name", tbCustomerRelationService.getTenantName(key))
                                .register(meterRegistry))
                .increment();
    }

    /**
     * Adds one successful report's duration to four summaries: the global "all", the global
     * "successful", and the tenant's "all" and "successful". A call with 1500 raises the count of
     * each by one and the total of each by 1500.
     */
    public void recordSuccessfulReportDuration(UUID tenantId, long duration) {
        DistributionSummary summaryAllByTenant = tenantIdToReportsDurationAllSummaryMap.computeIfAbsent(tenantId, key ->
                        DistributionSummary.builder("trendz.reports.duration.all")
                                .description("Duration of each of all reports")
                                .baseUnit("Millis")
                                .tag("tenant", key.toString())
                                .tag("tenant_name", tbCustomerRelationService.getTenantName(key))
                                .register(meterRegistry));
        DistributionSummary summarySuccessfulByTenant = tenantIdToReportsDurationSuccessfulSummaryMap.computeIfAbsent(tenantId, key ->
                                DistributionSummary.builder("trendz.reports.duration.successful")
                                        .description("Duration of each of successful reports")
                                        .baseUnit("Millis")
                                        .tag("tenant", key.toString())
                                        .tag("tenant_name", tbCustomerRelationService.getTenantName(key))
                                        .register(meterRegistry));

        // The per-tenant summaries are resolved before anything is recorded, so all four record
        // calls happen together after any lazy registration.
        reportsDurationAllSummary.record(duration);
        reportsDurationSuccessfulSummary.record(duration);
        summaryAllByTenant.record(duration);
        summarySuccessfulByTenant.record(duration);
    }

    /**
     * Mirrors recordSuccessfulReportDuration. It shares the per-tenant "all" map with that method,
     * so both successful and failed durations land in the same tenant "all" summary.
     */
    public void recordFailedReportDuration(UUID tenantId, long duration) {
        DistributionSummary summaryAllByTenant = tenantIdToReportsDurationAllSummaryMap.computeIfAbsent(tenantId, key ->
                        DistributionSummary.builder("trendz.reports.duration.all")
                                .description("Duration of each of all reports")
                                .baseUnit("Millis")
                                .tag("tenant", key.toString())
                                .tag("tenant_name", tbCustomerRelationService.getTenantName(key))
                                .register(meterRegistry));
        DistributionSummary summaryFailedByTenant = tenantIdToReportsDurationFailedSummaryMap.computeIfAbsent(tenantId, key ->
                                DistributionSummary.builder("trendz.reports.duration.failed")
                                        .description("Duration of each of failed reports")
                                        .baseUnit("Millis")
                                        .tag("tenant", key.toString())
                                        .tag("tenant_name", tbCustomerRelationService.getTenantName(key))
                                        .register(meterRegistry));

        reportsDurationAllSummary.record(duration);
        reportsDurationFailedSummary.record(duration);
        summaryAllByTenant.record(duration);
        summaryFailedByTenant.record(duration);
    }

    /**
     * Associates each view task with new metric [Gauge]
     * see viewTaskToGaugeMap
     */
    public void startRecordViewTaskProcessingTime(ViewTask viewTask, ViewConfig config) {
        // The supplier recomputes the current time minus getCreatedAt() at each read, so the value
        // grows while the task runs. This assumes getCreatedAt is epoch milliseconds. The
        // view_task_id tag gives every task its own series, and a repeated call for the same task
        // id keeps the first gauge.
        viewTaskToGaugeMap.computeIfAbsent(viewTask.getId(), key ->
                Gauge.builder("trendz.reports.duration.current", () -> System.currentTimeMillis() - viewTask.getCreatedAt())
                        .description("Duration of current launched view tasks")
                        .baseUnit("Millis")
                        .tag("tenant", viewTask.getTenantId().getId().toString())
                        .tag("tenant_name", tbCustomerRelationService.getTenantName(viewTask.getTenantId().getId()))
                        .tag("view_config_name", config.getName())
                        .tag("view_config_id", config.getId().toString())
                        .tag("view_task_id", viewTask.getId().toString())
                        .register(meterRegistry));
    }

    /**
     * Removes metric from view task
     * see startRecordViewTaskProcessingTime(ViewTask, ViewConfig)
     */
    public void endRecordViewTaskProcessingTime(UUID viewTaskId) {
        // Removing the gauge from the registry stops its series from being published, and deleting
        // the map entry drops the reference that would otherwise make a later start for the same
        // id reuse the old gauge.
        Gauge gauge = viewTaskToGaugeMap.get(viewTaskId);
        meterRegistry.remove(gauge);
        viewTaskToGaugeMap.remove(viewTaskId);
    }
}
