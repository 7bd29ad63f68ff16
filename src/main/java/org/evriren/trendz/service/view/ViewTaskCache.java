/*
 * Tracks report tasks in two places: a node-local map of the tasks this node runs, and two shared
 * caches from the CacheManager that hold each task and its cancel status, so other nodes can read
 * progress and request cancellation. createTask registers a task in both places, and the worker
 * later hands over its Disposable, which waitDisposableAssignationToTask polls for. A
 * single-threaded job runs every 100 ms. It refreshes lastUpdateAt of running local tasks in the
 * shared cache, applies cancel flags found in the status cache, and drops complete tasks 10 s
 * after they finished. getTask prefers the local copy and reports a remote task as canceled once
 * it has gone 5 s without a refresh.
 */
package org.evriren.trendz.service.view;

import java.util.HashSet;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Component;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.runtime.ViewReport;
import org.evriren.trendz.domain.runtime.ViewTask;
import org.evriren.trendz.domain.runtime.ViewTaskStatus;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.service.metrics.ViewReportMetricService;
import org.evriren.trendz.service.provider.cache.CacheConfigurationName;

import reactor.core.Disposable;

@Component
public class ViewTaskCache {

    private static final Logger log = LoggerFactory.getLogger(ViewTaskCache.class);
    @Autowired
    private CacheManager cacheManager;
    @Autowired
    private ViewReportMetricService metricService;
    /**
     * Shared cache of ViewTask by task id, readable by every node that shares the cache.
     */
    private Cache viewTaskCache;
    /**
     * Shared cache of the cancel flag and reason by task id; remote cancelTask calls write it and
     * the owning node's background job reads it.
     */
    private Cache viewTaskStatusCache;
    /**
     * Tasks owned by this node, kept until the background job expires them after they complete.
     */
    private Map<UUID, ViewTask> idToTasksMap;
    /**
     * Handle to each local task's running work, disposed on cancel.
     */
    private Map<UUID, Disposable> idToDisposableMap;
    /**
     * Per tenant, the ids of tasks not yet finished or canceled; ids leave the set in finishTask
     * and cancelTask, but the sets themselves stay.
     */
    private Map<UUID, Set<UUID>> tenantIdToTaskIdMap;
    private ScheduledExecutorService backgroundViewTaskJobExecutor;
    /**
     * Milliseconds waitDisposableAssignationToTask waits before giving up.
     */
    private static final int disposableAssignationTimeout = 1000;
    private static final int backgroundJobTimeIntervalMillis = 100;
    private static final int expirationTimeSeconds = 10;
    /**
     * Far longer than the 100 ms refresh interval, so many refreshes can be missed before getTask
     * treats a remote task as lost.
     */
    private static final int loosingTimeSeconds = 5;

    @PostConstruct
    public void init() {
        viewTaskCache = cacheManager.getCache(CacheConfigurationName.viewTasksCacheName.getValue());
        if (viewTaskCache == null) {
            throw new TrendzInternalException("View Task Cache is not initialized.");
        }
        viewTaskStatusCache = cacheManager.getCache(CacheConfigurationName.viewTasksStatusCacheName.getValue());
        if (viewTaskStatusCache == null) {
            throw new TrendzInternalException("View Task Status Cache is not initialized.");
        }
        idToTasksMap = new ConcurrentHashMap<>();
        idToDisposableMap = new ConcurrentHashMap<>();
        tenantIdToTaskIdMap = new ConcurrentHashMap<>();
        // The gauge gets the live key set view of the local map, so it counts local tasks,
        // including complete ones not yet expired.
        metricService.initializeCurrentReportsGauge(idToTasksMap.keySet());
        backgroundViewTaskJobExecutor = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, each run starts 100 ms after the previous one ends, so runs never
        // overlap on the single thread.
        backgroundViewTaskJobExecutor.scheduleWithFixedDelay(createBackgroundViewTaskJob(), 0, backgroundJobTimeIntervalMillis, TimeUnit.MILLISECONDS);
    }

    @PreDestroy
    public void close() {
        // Interrupts any running job and stops later runs.
        backgroundViewTaskJobExecutor.shutdownNow();
    }

    /**
     * The local map is checked first; the shared cache is only used for tasks that run on other
     * nodes.
     */
    public Optional<ViewTask> getTask(UUID id) {
        Optional<ViewTask> internalTask = getInternalTask(id);
        if (internalTask.isPresent()) {
            return internalTask;
        }
        Optional<ViewTask> cachedTask = getCachedTask(id);
        if (cachedTask.isPresent()) {
            ViewTask viewTask = cachedTask.get();
            // Only incomplete tasks can be lost, e.g. lastUpdateAt 10000 and now 15000 gives 5000
            // ≥ 5000, so lost.
            if (taskIsLost(viewTask, System.currentTimeMillis())) {
                // Evicting both entries makes later lookups for this id return empty.
                viewTaskCache.evict(id);
                viewTaskStatusCache.evict(id);
                metricService.incrementLostReportsCounter(viewTask.getTenantId().getId());
                viewTask.setCanceled(true);
                viewTask.setCancelReason("The task was not updated since threshold time, maybe working pod is dead.");
                return Optional.of(viewTask);
            }
        }
        return cachedTask;
    }

    public ViewTask createTask(TenantId tenantId, ViewConfig config) {
        long now = System.currentTimeMillis();
        UUID taskId = TimeStampUUIDGenerator.generateId();
        // finishedAt -1 marks the task as unfinished, and lastUpdateAt starts at creation so a
        // fresh task is not judged lost.
        ViewTask task = ViewTask.builder()
                .id(taskId)
                .tenantId(tenantId)
                .createdAt(now)
                .finishedAt(-1)
                .lastUpdateAt(now)
                .build();
        ViewTaskStatus status = new ViewTaskStatus(false, null);
        // The task enters the local map first, so the background job starts refreshing it in the
        // shared cache.
        idToTasksMap.put(taskId, task);
        viewTaskCache.put(taskId, task);
        viewTaskStatusCache.put(taskId, status);
        // computeIfAbsent creates each tenant's concurrent set atomically, so concurrent creates
        // for one tenant share one set.
        Set<UUID> currentTenantTaskIdSet = tenantIdToTaskIdMap.computeIfAbsent(tenantId.getId(), key -> ConcurrentHashMap.newKeySet());
        currentTenantTaskIdSet.add(taskId);
        metricService.initializeCurrentReportsGauge(tenantId.getId(), currentTenantTaskIdSet);
        metricService.incrementAllReportsCounter(tenantId.getId());
        // Timing started here is ended by finishTask or cancelTask.
        metricService.startRecordViewTaskProcessingTime(task, config);
        return task;
    }

    /**
     * Writes the result to the shared cache so other nodes can read it; the local entry stays
     * until the background job expires it 10 s after finishedAt.
     */
    public void finishTask(ViewTask viewTask, ViewReport viewReport) {
        viewTask.setFinishedAt(System.currentTimeMillis());
        viewTask.setResult(viewReport);
        viewTask.setFinished(true);
        viewTaskCache.put(viewTask.getId(), viewTask);
        // For example, created at 1000 and finished at 3500 gives 2500.
        long duration = viewTask.getFinishedAt() - viewTask.getCreatedAt();
        // Stays -1 when the report has no row list.
        int reportSize = -1;
        if (viewTask.getResult().getRows() != null) {
            reportSize = viewTask.getResult().getRows().size();
        }
        log.info("Report data ready in {} millis. Rows {}", duration, reportSize);
        UUID tenantId = viewTask.getTenantId().getId();
        tenantIdToTaskIdMap.get(tenantId).remove(viewTask.getId());
        metricService.incrementSuccessfulReportsCounter(tenantId);
        metricService.recordSuccessfulReportDuration(tenantId, viewTask.getFinishedAt() - viewTask.getCreatedAt());
        metricService.endRecordViewTaskProcessingTime(viewTask.getId());
    }

    public void cancelTask(UUID taskId, String reason) {
        Optional<ViewTask> internalTask = getInternalTask(taskId);
        if (internalTask.isPresent()) {
            ViewTask viewTask = internalTask.get();
            Disposable disposable = idToDisposableMap.get(taskId);
            // Repeated cancels, or a cancel after finishing, are only logged.
            if (taskIsComplete(viewTask)) {
                log.warn("Task {} was canceled/finished previously", taskId);
            } else {
                // Relies on assignDisposableToTask having run for this task.
                disposable.dispose();
                viewTask.setFinishedAt(System.currentTimeMillis());
                viewTask.setCancelReason(reason);
                viewTask.setCanceled(true);
                UUID tenantId = viewTask.getTenantId().getId();
                tenantIdToTaskIdMap.get(tenantId).remove(viewTask.getId());
                metricService.incrementFailedReportsCounter(tenantId);
                metricService.recordFailedReportDuration(tenantId, viewTask.getFinishedAt() - viewTask.getCreatedAt());
                metricService.endRecordViewTaskProcessingTime(viewTask.getId());
            }
        } else {
            // the task runs on another node; its background job picks up this status
            viewTaskStatusCache.put(taskId, new ViewTaskStatus(true, reason));
        }
    }

    /**
     * Must run before waitDisposableAssignationToTask times out, and before any cancel of the
     * task.
     */
    public void assignDisposableToTask(ViewTask task, Disposable disposable) {
        idToDisposableMap.put(task.getId(), disposable);
    }

    /**
     * Polls every 30 ms and throws once more than 1000 ms have passed without a Disposable, e.g.
     * after roughly 34 polls.
     */
    public void waitDisposableAssignationToTask(ViewTask task) {
        log.debug("Waiting to assignation disposable of view task");
        long waitingStartTime = System.currentTimeMillis();
        while (!idToDisposableMap.containsKey(task.getId())) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
            if ((System.currentTimeMillis() - waitingStartTime) > disposableAssignationTimeout) {
                throw new TrendzInternalException("Disposable assignation to view task timeout.");
            }
        }
        log.debug("Disposable assignation of view task is performed!");
    }

    // Removes expired complete tasks, applies remote cancellations and refreshes running tasks in the shared cache
    private Runnable createBackgroundViewTaskJob() {
        return () -> {
            long now = System.currentTimeMillis();
            // Removals are collected and done after the scan.
            Set<UUID> tasksToRemove = new HashSet<>();
            for (ViewTask task : idToTasksMap.values()) {
                // Complete tasks are only checked for expiry; incomplete ones are refreshed and
                // checked for a cancel request.
                if (taskIsComplete(task)) {
                    if (taskIsExpired(task, now)) {
                        tasksToRemove.add(task.getId());
                    }
                } else {
                    try {
                        // A cancel flag here was set by cancelTask on a node that does not own the
                        // task.
                        ViewTaskStatus status = viewTaskStatusCache.get(task.getId(), ViewTaskStatus.class);
                        if (status != null && status.isCancelled()) {
                            cancelTask(task.getId(), status.getReason());
                        }
                        // Runs after a cancel too, so the canceled state and a fresh timestamp
                        // reach the shared cache.
                        task.setLastUpdateAt(now);
                        viewTaskCache.put(task.getId(), task);
                    } catch (Exception e) {
                        log.error("Failed to process view task {} in background job", task.getId(), e);
                    }
                }
            }
            // Dropping the id from the local map also lowers the gauge that watches its key set.
            tasksToRemove.forEach(id -> {
                viewTaskCache.evict(id);
                viewTaskStatusCache.evict(id);
                idToTasksMap.remove(id);
                idToDisposableMap.remove(id);
            });
        };
    }

    private boolean taskIsComplete(ViewTask task) {
        return task.isFinished() || task.isCanceled();
    }

    private boolean taskIsExpired(ViewTask task, long now) {
        // E.g. finishedAt 20000 and now 30000 gives 10000 ≥ 10000, so expired.
        return TimeUnit.SECONDS.toMillis(expirationTimeSeconds) <= (now - task.getFinishedAt());
    }

    private boolean taskIsLost(ViewTask task, long now) {
        return !taskIsComplete(task) && TimeUnit.SECONDS.toMillis(loosingTimeSeconds) <= (now - task.getLastUpdateAt());
    }

    private Optional<ViewTask> getInternalTask(UUID id) {
        ViewTask viewTask = idToTasksMap.get(id);
        return Optional.ofNullable(viewTask);
    }

    private Optional<ViewTask> getCachedTask(UUID id) {
        ViewTask viewTask = viewTaskCache.get(id, ViewTask.class);
        return Optional.ofNullable(viewTask);
    }

}
