/*
 * Exposes rate-limiter state as Micrometer meters: three gauges reading values owned by the
 * caller, and a summary of time spent waiting for quota.
 */
package org.evriren.trendz.service.metrics;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class RateLimitsMetricService extends MetricService {

    private Gauge totalRequestCountGauge;
    private Gauge concurrentRequestCountGauge;
    private Gauge inProgressQueueSizeGauge;
    private DistributionSummary waitForQuotaSummary;

    public RateLimitsMetricService(MeterRegistry meterRegistry) {
        super(meterRegistry);

        this.waitForQuotaSummary = DistributionSummary.builder("trendz.ratelimits.waitForQuota")
                .description("Duration of each of all scheduled tasks")
                .baseUnit("Millis")
                .register(meterRegistry);
    }

    /**
     * Each sample reads count.get(), following the caller's counter live; Micrometer holds the
     * state object weakly by default, so the caller must keep its own reference.
     */
    public void initializeTotalRequestCountGauge(AtomicLong count) {
        totalRequestCountGauge = Gauge.builder("trendz.ratelimits.totalRequestCount", count, AtomicLong::get)
                .description("Total count of requests sent by Trendz during current runtime.")
                .baseUnit("Request")
                .register(meterRegistry);
    }

    public void initializeConcurrentRequestCountGauge(AtomicLong count) {
        concurrentRequestCountGauge = Gauge.builder("trendz.ratelimits.concurrentRequestCount", count, AtomicLong::get)
                .description("Count of requests sending now by Trendz concurrently.")
                .baseUnit("Request")
                .register(meterRegistry);
    }

    /**
     * Reports the queue's size at each sample; nothing is copied, so the queue passed in must be
     * the one the caller keeps using.
     */
    public void initializeInProgressQueueSizeGauge(Queue<?> inProgressQueue) {
        inProgressQueueSizeGauge = Gauge.builder("trendz.ratelimits.inProgressQueueSize", inProgressQueue, Collection::size)
                .description("Count of requests queued by rate limit service.")
                .baseUnit("Request")
                .register(meterRegistry);
    }

    /**
     * This summary carries no tenant tags, so values from all tenants are pooled.
     */
    public void recordWaitForQuotaDuration(long duration) {
        waitForQuotaSummary.record(duration);
    }

}
