/*
 * Counts model builds and tracks their durations in Micrometer, keeping each meter twice under one
 * name: once tagged with tenant "All" and once per tenant. Per-tenant meters are created on a
 * tenant's first event and cached in concurrent maps keyed by tenant id, so each is registered
 * once. The increment methods feed the counters and the two record methods feed the duration
 * summaries. A live gauge per running task is registered at start and removed at the end, keyed by
 * task id.
 */
package org.evriren.trendz.service.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.service.provider.TbCustomerRelationService;
import org.evriren.trendz.task.Task;

@Service
@Slf4j
public class ModelMetricService extends MetricService {

    /**
     * Totals across every tenant, registered once in the constructor; each increment method bumps
     * one of these alongside the tenant's own counter.
     */
    private final Counter modelsAllCounter;
    private final Counter modelsSuccessfulCounter;
    private final Counter modelsFailedCounter;

    private final DistributionSummary modelsDurationAllSummary;
    private final DistributionSummary modelsDurationSuccessfulSummary;
    private final DistributionSummary modelsDurationFailedSummary;

    /**
     * Per-tenant counter caches; ConcurrentHashMap.computeIfAbsent makes creation atomic, so
     * concurrent first events for one tenant share one counter.
     */
    private final Map<UUID, Counter> tenantIdToAllModelsCounterMap = new ConcurrentHashMap<>();
    private final Map<UUID, Counter> tenantIdToSuccessfulModelsCounterMap = new ConcurrentHashMap<>();
    private final Map<UUID, Counter> tenantIdToFailedModelsCounterMap = new ConcurrentHashMap<>();

    private final Map<UUID, DistributionSummary> tenantIdToModelsDurationAllSummaryMap = new ConcurrentHashMap<>();
    private final Map<UUID, DistributionSummary> tenantIdToModelsDurationSuccessfulSummaryMap = new ConcurrentHashMap<>();
    private final Map<UUID, DistributionSummary> tenantIdToModelsDurationFailedSummaryMap = new ConcurrentHashMap<>();

    /**
     * Live duration gauges keyed by task id, added by startRecordViewTaskProcessingTime and
     * dropped by endRecordViewTaskProcessingTime.
     */
    private final Map<UUID, Gauge> taskToGaugeMap = new ConcurrentHashMap<>();

    /**
     * Field-injected, so it is set only after the constructor runs; it is used solely inside the
     * lazy meter factories, never during construction.
     */
    @Autowired
    private TbCustomerRelationService tbCustomerRelationService;

    /**
     * Registers only the tenant-independent meters; per-tenant ones wait for each tenant's first
     * event.
     */
    public ModelMetricService(MeterRegistry meterRegistry) {
        super(meterRegistry);

        this.modelsAllCounter = Counter.builder("trendz.models.count.all")
                .description("How many model builds were started")
                .baseUnit("Models")
                .tag("tenant", "All")
                .tag("tenant_name", "All")
                .register(meterRegistry);

        this.modelsSuccessfulCounter = Counter.builder("trendz.models.count.successful")
                .description("How many model builds were finished successful")
                .baseUnit("Models")
                .tag("tenant", "All")
                .tag("tenant_name", "All")
                .register(meterRegistry);

        this.modelsFailedCounter = Counter.builder("trendz.models.count.failed")
                .description("How many model builds were failed")
                .baseUnit("Models")
                .tag("tenant", "All")
                .tag("tenant_name", "All")
                .register(meterRegistry);

        this.modelsDurationAllSummary = DistributionSummary.builder("trendz.models.duration.all")
                .description("Duration of each of all models build")
                .baseUnit("Millis")
                .tag("tenant", "All")
                .tag("tenant_name", "All")
                .register(meterRegistry);

        this.modelsDurationSuccessfulSummary = DistributionSummary.builder("trendz.models.duration.successful")
                .description("Duration of each of successful models build")
                .baseUnit("Millis")
                .tag("tenant", "All")
                .tag("tenant_name", "All")
                .register(meterRegistry);

        this.modelsDurationFailedSummary = DistributionSummary.builder("trendz.models.duration.failed")
                .description("Duration of each of failed models build")
                .baseUnit("Millis")
                .tag("tenant", "All")
                .tag("tenant_name", "All")
                .register(meterRegistry);
    }

    public void incrementAllModelsBuild(UUID tenantId) {
        modelsAllCounter.increment();
        // The tenant name is looked up once, when the counter is first created, and stays fixed as
        // a tag afterwards; later calls reuse the cached counter.
        tenantIdToAllModelsCounterMap.computeIfAbsent(tenantId,
                        key -> Counter.builder("trendz.models.count.all")
                                .description("How many model builds were started")
                                .baseUnit("Models")
                                .tag("tenant", key.toString())
                                .tag("tenant_name", tbCustomerRelationService.getTenantName(key))
                                .register(meterRegistry))
                .increment();
    }

    /**
     * Bumps only the successful counters; the "all" counters are fed solely by
     * incrementAllModelsBuild.
     */
    public void incrementSuccessfulModelsBuild(UUID tenantId) {
        modelsSuccessfulCounter.increment();
        tenantIdToSuccessfulModelsCounterMap.computeIfAbsent(tenantId,
                        key -> Counter.builder("trendz.models.count.successful")
                                .description("How many model builds were successful")
                                .baseUnit("Models")
                                .tag("tenant", key.toString())
                                .tag("tenant_name", tbCustomerRelationService.getTenantName(key))
                                .register(meterRegistry))
                .increment();
    }

    /**
     * Same pattern as the successful case, feeding the failed counters overall and for the tenant.
     */
    public void incrementFailedModelsBuild(UUID tenantId) {
        modelsFailedCounter.increment();
        tenantIdToFailedModelsCounterMap.computeIfAbsent(tenantId,
                        key -> Counter.builder("trendz.models.count.failed")
                                .description("How many model builds were failed")
                                .baseUnit("Models")
                                .tag("tenant", key.toString())
                                .tag("tenant_name", tbCustomerRelationService.getTenantName(key))
                                .register(meterRegistry))
                .increment();
    }

    /**
     * Records one successful build duration in milliseconds into four summaries: overall all,
     * overall successful, tenant all and tenant successful. For example, recording 1200 here and a
     * failed 800 leaves the "all" summaries with count 2 and total 2000.
     */
    public void recordSuccessfulReportDuration(UUID tenantId, long duration) {

        DistributionSummary summaryAllByTenant = tenantIdToModelsDurationAllSummaryMap.computeIfAbsent(tenantId,
                key -> DistributionSummary.builder("trendz.models.duration.all")
                        .description("Duration of each of all models build")
                        .baseUnit("Millis")
                        .tag("tenant", key.toString())
                        .tag("tenant_name", tbCustomerRelationService.getTenantName(key))
                        .register(meterRegistry));

        DistributionSummary summarySuccessfulByTenant = tenantIdToModelsDurationSuccessfulSummaryMap.computeIfAbsent(tenantId,
                key -> DistributionSummary.builder("trendz.models.duration.successful")
                        .description("Duration of each of successful models build")
                        .baseUnit("Millis")
                        .tag("tenant", key.toString())
                        .tag("tenant_name", tbCustomerRelationService.getTenantName(key))
                        .register(meterRegistry));

        // Both tenant summaries are resolved first, so an exception while creating them, such as
        // from the tenant-name lookup, leaves the overall summaries unrecorded too.
        modelsDurationAllSummary.record(duration);
        modelsDurationSuccessfulSummary.record(duration);

        summaryAllByTenant.record(duration);
        summarySuccessfulByTenant.record(duration);
    }

    /**
     * Mirror of recordSuccessfulReportDuration for failed builds; it shares the "all" summaries,
     * so those cover every recorded build.
     */
    public void recordFailedReportDuration(UUID tenantId, long duration) {

        DistributionSummary summaryAllByTenant = tenantIdToModelsDurationAllSummaryMap.computeIfAbsent(tenantId,
                key -> DistributionSummary.builder("trendz.models.duration.all")
                        .description("Duration of each of all models build")
                        .baseUnit("Millis")
                        .tag("tenant", key.toString())
                        .tag("tenant_name", tbCustomerRelationService.getTenantName(key))
                        .register(meterRegistry));

        DistributionSummary summaryFailedByTenant = tenantIdToModelsDurationFailedSummaryMap.computeIfAbsent(tenantId,
                key -> DistributionSummary.builder("trendz.models.duration.failed")
                        .description("Duration of each of failed models build")
                        .baseUnit("Millis")
                        .tag("tenant", key.toString())
                        .tag("tenant_name", tbCustomerRelationService.getTenantName(key))
                        .register(meterRegistry));

        modelsDurationAllSummary.record(duration);
        modelsDurationFailedSummary.record(duration);

        summaryAllByTenant.record(duration);
        summaryFailedByTenant.record(duration);
    }

    /**
     * Registers a gauge tagged with tenant, model and task ids; a second call for the same task id
     * keeps the first gauge.
     */
    public void startRecordViewTaskProcessingTime(Task task, TenantId tenantId) {
        taskToGaugeMap.computeIfAbsent(task.getId(),
                key -> Gauge.builder("trendz.model.duration.current",
                                () -> System.currentTimeMillis() - task.getCreatedAt())
                        .description("Duration of current launched anomaly model building.")
                        .baseUnit("Millis")
                        .tag("tenant", tenantId.getId().toString())
                        .tag("tenant_name", tbCustomerRelationService.getTenantName(tenantId.getId()))
                        .tag("model_id", task.getModelId().toString())
                        .tag("task_id", task.getId().toString())
                        .register(meterRegistry));
    }

    /**
     * Unregisters the gauge so it stops being exported, then forgets it, so a later start for the
     * same task id registers a fresh gauge.
     */
    public void endRecordViewTaskProcessingTime(UUID taskId) {
        Gauge gauge = taskToGaugeMap.get(taskId);
        meterRegistry.remove(gauge);
        taskToGaugeMap.remove(taskId);
    }

}
