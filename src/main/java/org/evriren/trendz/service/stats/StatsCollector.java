/*
 * Gathers timing ticks from any thread into one shared concurrent queue and reports them in two
 * ways. A per-label count, total and average is logged once a minute by a background thread and on
 * logRequestStats. When a view-field tick arrives, a breakdown of everything queued so far is
 * logged, measured against that tick. logRequestStats and view-field ticks empty the queue after
 * logging, but the scheduled report does not.
 */
package org.evriren.trendz.service.stats;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StatsCollector {

    private static final Logger log = LoggerFactory.getLogger(StatsCollector.class);

    private Queue<Stats> requestsDetailedStats = new ConcurrentLinkedQueue<>();
    private ScheduledExecutorService executorService;

    @PostConstruct
    public void init() {
        executorService = Executors.newSingleThreadScheduledExecutor();
        // The first report comes one minute after startup, then one every minute, on the
        // executor's single thread.
        executorService.scheduleAtFixedRate(() -> logStats("Schedule: "), 1, 1, TimeUnit.MINUTES);
    }

    @PreDestroy
    public void shutdown() {
        if (executorService != null)
            executorService.shutdownNow();
    }

    public void tick(String key, long startTs, long endTs, TickType tickType) {
        String threadName = Thread.currentThread().getName();
        Stats stats = new Stats(key, threadName, startTs, endTs);
        // The tick is queued before the switch, so a VIEW_FIELD_TICK appears among its own
        // children with both lags zero.
        requestsDetailedStats.add(stats);
        switch (tickType) {
            case ROW_TICK:
                /** count it but do not log here */
                break;
            case OTHER:
                break;
            case VIEW_FIELD_TICK:
                logConcurrentDistribution(requestsDetailedStats, stats);
                // Clearing starts the next view field's breakdown from an empty queue.
                requestsDetailedStats.clear();
                break;
            default:
                throw new IllegalArgumentException("Tick type is not supported: " + tickType);
        }
    }

    public void logRequestStats() {
        logStats("Request: ");
        requestsDetailedStats.clear();
    }

    private void logConcurrentDistribution(Queue<Stats> childStats, Stats mainStat) {
        childStats.forEach(s -> {
            // Lags measure how far inside the main tick each child ran: main 100–200 and child
            // 120–180 give startLag 20 and endLag 20.
            s.setStartLag(s.getStartTs() - mainStat.getStartTs());
            s.setEndLag(mainStat.getEndTs() - s.getEndTs());
        });

        Map<String, Long> keyToDuration = new HashMap<>();
        log.debug("Main tasks stats {}: {} {} : {}", mainStat.getLabel(), mainStat.getStartTs(), mainStat.getEndTs(), mainStat.getDuration());
        // For each distinct label, children are walked in start order, with ties going to the
        // smaller endLag, i.e. the later end, and their durations are summed per label.
        childStats.stream().map(Stats::getLabel).collect(Collectors.toSet()).forEach(key -> {
            childStats.stream().filter(s -> s.getLabel().equals(key))
                    .sorted((t1, t2) -> {
                        int compare = Long.compare(t1.getStartTs(), t2.getStartTs());
                        if(compare == 0) {
                            return Long.compare(t1.getEndLag(), t2.getEndLag());
                        }
                        return compare;
                    })
                    .forEach(s -> {
                        // computeIfAbsent seeds 0, so the first child of a label stores just its
                        // own duration.
                        long sumDuration = keyToDuration.computeIfAbsent(s.getLabel(), i -> 0L) + s.getDuration();
                        keyToDuration.put(s.getLabel(), sumDuration);
                        log.trace("Child task {} : {} - {} - {} - {} : {}", s.getLabel(), s.getStartLag(), s.getStartTs(), s.getEndTs(), s.getEndLag(), s.getDuration());
            });
        });
        keyToDuration.keySet().forEach(key -> log.debug("Key {}, duration = {}", key, keyToDuration.get(key)));
    }

    private void logStats(String prefix) {
        Set<String> keys = requestsDetailedStats.stream().map(Stats::getLabel).collect(Collectors.toSet());
        // The TreeSet makes labels log in alphabetical order.
        for (String key : new TreeSet<>(keys)) {
            // Collecting into a set means Stats entries equal in every field, under Lombok @Data
            // equality, count once.
            Set<Stats> keyStats = requestsDetailedStats.stream().filter(stats -> stats.getLabel().equals(key)).collect(Collectors.toSet());
            long duration = keyStats.stream()
                    .map(Stats::getDuration)
                    .mapToLong(l -> l)
                    .sum();
            long count = keyStats.size();
            // Integer division truncates, so a total of 250 over 3 ticks logs avg 83.
            long avg = duration / count;

            log.info("{} Key {} count {} duration {} avg {} ms", prefix, key, count, duration, avg);
        }
    }
}
