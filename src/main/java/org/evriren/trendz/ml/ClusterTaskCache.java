/*
 * Keeps ClusterTask entries in memory, keyed by id, while clustering runs, and a single background
 * thread sweeps them. Callers register a task with addInProgressTask, then call finishTask or
 * cancelTask. The sweep evicts finished tasks and force-cancels stale unfinished ones, after which
 * getTask returns empty for that id.
 */
package org.evriren.trendz.ml;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.ml.domain.ClusterReport;
import org.evriren.trendz.ml.domain.ClusterTask;

@Component
public class ClusterTaskCache {
    private static final Logger log = LoggerFactory.getLogger(ClusterTaskCache.class);
    /**
     * A concurrent map, so the sweep thread can iterate over it while other threads add, read and
     * remove entries without a ConcurrentModificationException.
     */
    private Map<UUID, ClusterTask> taskCache = new ConcurrentHashMap<>();
    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    @PostConstruct
    public void init() {
        // The first sweep runs 10 seconds after init, then every 10 seconds. A finished task
        // therefore lingers about 60 to 70 seconds past finishedAt, and an unfinished one is
        // canceled and evicted once it is older than 60 minutes.
        executorService.scheduleAtFixedRate(() -> {
            Set<UUID> forRemove = Sets.newHashSet();
            for (Map.Entry<UUID, ClusterTask> entry : taskCache.entrySet()) {
                if (entry.getValue().isFinished()) {
                    // remove after 60s
                    if (System.currentTimeMillis() - entry.getValue().getFinishedAt() > TimeUnit.SECONDS.toMillis(60)) {
                        forRemove.add(entry.getKey());
                    }
                } else {
                    // cancel tasks with more then 60 minutes
                    if ((System.currentTimeMillis() - entry.getValue().getCreatedAt()) > TimeUnit.MINUTES.toMillis(60)) {
                        // The sweep only sets the canceled flag; unlike cancelTask, it records no
                        // reason and does not dispose the task's disposable.
                        entry.getValue().setCanceled(true);
                        forRemove.add(entry.getKey());
                        log.warn("Long running View Task detected id [{}] created [{}]", entry.getKey(), entry.getValue().getCreatedAt());
                    }
                }
            }
            // Ids are collected first and removed after the loop, so entries are never removed
            // during iteration.
            forRemove.forEach(id -> taskCache.remove(id));
        }, 10, 10, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void close() {
        executorService.shutdownNow();
    }

    public Optional<ClusterTask> getTask(UUID id) {
        ClusterTask clusterTask = taskCache.get(id);
        if (clusterTask != null) { return Optional.of(clusterTask); } else return Optional.empty();
    }

    public void addInProgressTask(ClusterTask clusterTask) {
        // createdAt is stamped here, so the 60-minute limit counts from registration.
        clusterTask.setCreatedAt(System.currentTimeMillis());
        taskCache.put(clusterTask.getId(), clusterTask);
    }

    public void finishTask(UUID taskId) {
        Optional<ClusterTask> task = getTask(taskId);
        if (task.isPresent()) {
            task.get().setFinishedAt(System.currentTimeMillis());
            task.get().setFinished(true);

            // TimeUnit.MILLISECONDS.toMillis returns its input unchanged, so duration is simply
            // finishedAt minus createdAt, in milliseconds.
            long duration = TimeUnit.MILLISECONDS.toMillis(task.get().getFinishedAt() - task.get().getCreatedAt());
            if (task.get().getClusterReport() != null) {
                ClusterReport report = task.get().getClusterReport();
                log.info("Clustering data ready in {} millis. Clusters {} Anomalies {}", duration,
                        report.getClusters().size(), report.getAnomalies().size());
            } else {
                log.warn("Clustering data ready in {} millis. Empty", duration);
            }
        } else {
            // An absent id means the sweep already evicted the task or it was never registered.
            log.warn("Task {} finished, but was canceled previously", taskId);
        }
    }

    public void cancelTask(UUID taskId, String reason) {
        Optional<ClusterTask> task = getTask(taskId);
        // A finished or missing task is left untouched. A canceled task is never marked finished,
        // so it stays cached until the sweep evicts it at the 60-minute mark.
        if (task.isPresent() && !task.get().isFinished()) {
            task.get().setCanceled(true);
            task.get().setCancelReason(reason);
            if (task.get().getDisposableTask() != null) {
                task.get().getDisposableTask().dispose();
            }
        } else {
            log.warn("Task {} was canceled/finished previously", taskId);
        }
    }
}
