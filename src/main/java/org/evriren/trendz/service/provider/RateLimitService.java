/*
 * Throttles outgoing API calls with a Bucket4j token bucket plus a bounded queue that caps how
 * many calls run at once. A caller first runs withRateLimiting, which blocks until both a queue
 * slot and a bucket token are free and returns how long that took. The caller later calls
 * releaseFromQueue to free the slot. Two atomic counters and the queue are shared with metric
 * gauges and with a background task that logs them every ten seconds.
 */
package org.evriren.trendz.service.provider;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket;
import io.github.bucket4j.Bucket4j;
import io.github.bucket4j.ConsumptionProbe;
import io.github.bucket4j.local.LocalBucketBuilder;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.evriren.trendz.service.metrics.RateLimitsMetricService;
import org.evriren.trendz.service.stats.StatsCollector;
import org.evriren.trendz.service.stats.TickType;

import reactor.core.publisher.SignalType;
import reactor.core.scheduler.Schedulers;

@Service
public class RateLimitService {

    private static final Logger log = LoggerFactory.getLogger(RateLimitService.class);
    private final AtomicLong totalRequestCount;
    private final AtomicLong concurrentRequests;
    /**
     * Its capacity equals maxConcurrentRequests. Each entry marks one call in progress, so put
     * blocks once the limit is reached.
     */
    private final BlockingQueue<Object> inProgressQueue;
    private final Bucket bucket;
    private final int maxConcurrentRequests;
    private final ScheduledExecutorService logExecutor;

    @Autowired
    private StatsCollector statsCollector;
    @Autowired
    private RateLimitsMetricService metricService;

    public RateLimitService(@Value("${tb.api.url}") String tbApiUrl,
                            @Value("${ratelimit.duration.sec}") int rateLimitDurationSec,
                            @Value("${ratelimit.max_requests_per_duration}") int maxRequests,
                            @Value("${ratelimit.max_concurent_requests}") int maxConcurrentRequests) {
        this.totalRequestCount = new AtomicLong(0);
        this.concurrentRequests = new AtomicLong(0);

        LocalBucketBuilder builder = Bucket4j.builder();
        // A URL containing the demo host gets three fixed limits (4 per second, 45 per 10 seconds,
        // 95 per 30 seconds) and four concurrent calls, ignoring the configured values. A token is
        // granted only when all three limits allow it.
        if (tbApiUrl.contains("demo.evriren.io")) {
            builder.addLimit(Bandwidth.simple(4, Duration.ofSeconds(1)));
            builder.addLimit(Bandwidth.simple(45, Duration.ofSeconds(10)));
            builder.addLimit(Bandwidth.simple(95, Duration.ofSeconds(30)));
            this.maxConcurrentRequests = 4;
        } else {
            builder.addLimit(Bandwidth.simple(maxRequests, Duration.ofSeconds(rateLimitDurationSec)));
            this.maxConcurrentRequests = maxConcurrentRequests;
        }

        this.bucket = builder.build();
        // Built after maxConcurrentRequests is fixed, since that value sets the capacity.
        this.inProgressQueue = new LinkedBlockingDeque<>(this.maxConcurrentRequests);

        this.logExecutor = Executors.newSingleThreadScheduledExecutor();
        this.logExecutor.scheduleAtFixedRate(() -> log.info("total requests {} in progress {} queue size {}", totalRequestCount.get(), concurrentRequests.get(), inProgressQueue.size()), 10, 10, TimeUnit.SECONDS);
    }

    @PostConstruct
    public void init() {
        // Done here rather than in the constructor because metricService is field-injected and
        // still null there. The counter and queue objects themselves are passed, so the gauges see
        // the same instances that requests update.
        metricService.initializeTotalRequestCountGauge(totalRequestCount);
        metricService.initializeConcurrentRequestCountGauge(concurrentRequests);
        metricService.initializeInProgressQueueSizeGauge(inProgressQueue);
    }

    @PreDestroy
    public void shutdown() {
        if (this.logExecutor != null) {
            logExecutor.shutdownNow();
        }
    }

    /**
     * Must follow each successful withRateLimiting call. Removing one entry frees a slot for a
     * blocked put.
     */
    public void releaseFromQueue(SignalType signalType) {
        inProgressQueue.poll();
        concurrentRequests.decrementAndGet();

        // On cancellation the whole queue is emptied five seconds later on Reactor's parallel
        // scheduler, freeing every slot still held.
        if (SignalType.CANCEL.equals(signalType)) {
            Schedulers.parallel().schedule(inProgressQueue::clear, 5, TimeUnit.SECONDS);
        }
    }

    public long withRateLimiting() {
        long executionStartTs = System.currentTimeMillis();
        totalRequestCount.incrementAndGet();
        concurrentRequests.incrementAndGet();

        long executionEndTs;
        try {
            // Blocks while maxConcurrentRequests calls are in progress.
            inProgressQueue.put(new Object());

            ConsumptionProbe probe = bucket.tryConsumeAndReturnRemaining(1);
            // Each miss sleeps for the refill time the probe reports and then tries again, so the
            // thread waits until a token is granted.
            while (!probe.isConsumed()) {
                try {
                    log.info("Rate limit reached. Wait {} ms", TimeUnit.NANOSECONDS.toMillis(probe.getNanosToWaitForRefill()));
                    TimeUnit.NANOSECONDS.sleep(probe.getNanosToWaitForRefill());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                probe = bucket.tryConsumeAndReturnRemaining(1);
            }
        } catch (Throwable th) {
            inProgressQueue.poll();
            th.printStackTrace();
            throw new IllegalStateException("Error while wait for rate limiting TB API");
        } finally {
            executionEndTs = System.currentTimeMillis();
            statsCollector.tick("waitForQuota", executionStartTs, executionEndTs, TickType.OTHER);
            metricService.recordWaitForQuotaDuration(executionEndTs - executionStartTs);
        }
        // The result is the total wait in milliseconds, covering both queue and bucket waiting.
        return executionEndTs - executionStartTs;
    }

}
