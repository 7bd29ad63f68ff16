/*
 * Tracks scheduled task execution in Micrometer: how many tasks are currently running, overall and
 * per tenant, how long finished runs took, and a live duration gauge for each run in progress.
 * Count gauges read the size of caller-owned collections at each sample, while per-tenant meters
 * are created lazily and cached by tenant id. A run's gauge is registered by
 * startRecordScheduledTaskProcessingTime and removed by endRecordScheduledTaskProcessingTime using
 * the same history record id.
 */
package org.evriren.trendz.service.metrics;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.service.provider.TbCustomerRelationService;
import org.evriren.trendz.service.scheduledtask.ScheduledTask;
import org.evriren.trendz.service.scheduledtask.ScheduledTaskHistoryRecord;

@Service
@Slf4j
public class ScheduledTaskMetricService extends MetricService {

    private Gauge currentScheduledTasksGauge;
    private final DistributionSummary scheduledTasksExecutionTimeSummary;
    /**
     * Per-tenant meters cached by tenant id so each is registered once; they share names with
     * their overall counterparts and differ by the tenant tag.
     */
    private final Map<UUID, Gauge> tenantIdToCurrentScheduledTasksGaugeMap = new ConcurrentHashMap<>();
    private final Map<UUID, DistributionSummary> tenantIdToSummaryScheduledTasksExecutionTimeSummaryMap = new ConcurrentHashMap<>();

    private final Map<UUID, Gauge> recordIdToGaugeMap = new ConcurrentHashMap<>();

    @Autowired
    private TbCustomerRelationService tbCustomerRelationService;

    public ScheduledTaskMetricService(MeterRegistry meterRegistry) {
        super(meterRegistry);

        this.scheduledTasksExecutionTimeSummary = DistributionSummary.builder("trendz.scheduled.tasks.duration.all")
                .description("Duration of each of all scheduled tasks")
                .baseUnit("Millis")
                .tag("tenant", "All")
                .tag("tenant_name", "All")
                .register(meterRegistry);
    }

    /**
     * Registers the overall count gauge, which reports collection.size() at each sample, so the
     * collection passed in must be the live one the caller updates.
     */
    public void initializeCurrentReportsGauge(Collection<?> collection) {
        currentScheduledTasksGauge = Gauge.builder("trendz.scheduled.tasks.count.current", collection, Collection::size)
                .description("Count of current launched scheduled tasks")
                .baseUnit("Scheduled task")
                .tag("tenant", "All")
                .tag("tenant_name", "All")
                .register(meterRegistry);
    }

    public void initializeCurrentReportsGauge(UUID tenantId, Collection<?> collection) {

        // Only the first collection passed for a tenant is tracked; later calls for that tenant
        // keep the existing gauge and ignore the new collection.
        tenantIdToCurrentScheduledTasksGaugeMap.computeIfAbsent(tenantId,
                key -> Gauge.builder("trendz.scheduled.tasks.count.current", collection, Collection::size)
                        .description("Count of current launched scheduled tasks of particular tenant")
                        .baseUnit("Report")
                        .tag("tenant", key.toString())
                        .tag("tenant_name", tbCustomerRelationService.getTenantName(key))
                        .register(meterRegistry));
    }

    /**
     * Records one run's duration in milliseconds overall and, through the lazily created tenant
     * summary, for that tenant.
     */
    public void recordTasksExecutionTimeDuration(UUID tenantId, long duration) {
        scheduledTasksExecutionTimeSummary.record(duration);
        tenantIdToSummaryScheduledTasksExecutionTimeSummaryMap.computeIfAbsent(tenantId,
                key -> DistributionSummary.builder("trendz.scheduled.tasks.duration.all")
                        .description("Duration of each of all scheduled tasks")
                        .baseUnit("Millis")
                        .tag("tenant", key.toString())
                        .tag("tenant_name", tbCustomerRelationService.getTenantName(key))
                        .register(meterRegistry)).record(duration);
    }

    /**
     * Tenant id and name come from the task's user, while the gauge is keyed and tagged by the
     * history record id, so concurrent runs of one task each get their own gauge.
     */
    public void startRecordScheduledTaskProcessingTime(ScheduledTaskHistoryRecord record, ScheduledTask task) {
        recordIdToGaugeMap.computeIfAbsent(record.getId(),
                key -> Gauge.builder("trendz.scheduled.tasks.duration.current",
                                () -> System.currentTimeMillis() - record.getRecordTimestamp())
                        .description("Duration of current launched scheduled tasks")
                        .baseUnit("Millis")
                        .tag("tenant", task.getUser().getTenantId().toString())
                        .tag("tenant_name", tbCustomerRelationService.getTenantName(task.getUser().getTenantId()))
                        .tag("scheduled_task_id", task.getId().toString())
                        .tag("record_id", record.getId().toString())
                        .register(meterRegistry));
    }

    /**
     * Unregisters and forgets the run's gauge; afterwards a new start with the same record id
     * registers a fresh gauge.
     */
    public void endRecordScheduledTaskProcessingTime(UUID recordId) {
        Gauge gauge = recordIdToGaugeMap.get(recordId);
        meterRegistry.remove(gauge);
        recordIdToGaugeMap.remove(recordId);
    }

}
