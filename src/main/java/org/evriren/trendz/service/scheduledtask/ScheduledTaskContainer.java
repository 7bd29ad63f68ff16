/*
 * Polls the DAO on one thread at a fixed delay and claims at most one new task per pass, then runs
 * it on a pool whose size is also the cap on tasks in flight. Each pass first sweeps the launched
 * tasks by their futures. Finished ones are labelled FREE and dropped, and the rest are labelled
 * BUSY again. currentQuerySize, launchedTasks and taskIdToScheduledFutureMap are updated only from
 * the poll thread. The per-tenant id sets are shared with pool threads and handed to a metric
 * gauge.
 */
package org.evriren.trendz.service.scheduledtask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.evriren.trendz.dao.scheduledtask.ScheduledTaskDao;
import org.evriren.trendz.service.metrics.ScheduledTaskMetricService;

@Service
public class ScheduledTaskContainer {
    
    private static final Logger log = LoggerFactory.getLogger(ScheduledTaskContainer.class);

    @Autowired
    private ScheduledTaskExecutor scheduledTaskExecutor;

    @Autowired
    private ScheduledTaskDao scheduledTaskDao;

    @Autowired
    private ScheduledTaskMetricService metricService;

    /**
     * When false, initializeService returns before any executor or collection is created, and
     * disposeService returns without touching them.
     */
    @Value("${scheduled-service.enable}")
    private boolean enableService;

    /**
     * Passed unchanged to the DAO each time the next task is claimed.
     */
    @Value("${executors.scheduledTaskService.taskExpirationTime}")
    private int taskExpirationTime;

    /**
     * Milliseconds between the end of one polling pass and the start of the next.
     */
    @Value("${executors.scheduledTaskService.launcherTimeInterval}")
    private int launcherTimeInterval;

    /**
     * Serves as both the pool's thread count and the limit on tasks submitted but not yet swept as
     * finished, so a claimed task does not wait behind more than that many others.
     */
    @Value("${executors.scheduledTaskService.threads}")
    private int maxTaskQuerySize;

    /**
     * Incremented when a task is submitted and decremented when a sweep finds its future done.
     */
    private int currentQuerySize;

    private ScheduledExecutorService jobExecutionScheduler;
    private ExecutorService jobRuntimeScheduler;
    private Collection<ScheduledTask> launchedTasks;
    /**
     * Tenant id to ids of that tenant's tasks; pool threads remove from these sets while the poll
     * thread adds, hence concurrent sets.
     */
    private Map<UUID, Set<UUID>> tenantIdToTaskIdMap;
    /**
     * Filled in processNextTask and read by the next sweep for every launched task, so each
     * launched task must have an entry here.
     */
    private Map<UUID, Future<?>> taskIdToScheduledFutureMap;

    @PostConstruct
    public void initializeService() {
        if (!enableService) {
            log.debug("ScheduledTaskContainer is not enabled!");
            return;
        }
        log.debug("ScheduledTaskContainer: is starting...");

        currentQuerySize = 0;
        jobExecutionScheduler = Executors.newSingleThreadScheduledExecutor();
        // Only submit is used on it, so it acts as a plain fixed-size pool.
        jobRuntimeScheduler = Executors.newScheduledThreadPool(maxTaskQuerySize);
        launchedTasks = new ArrayList<>();
        tenantIdToTaskIdMap = new ConcurrentHashMap<>();
        taskIdToScheduledFutureMap = new ConcurrentHashMap<>();

        metricService.initializeCurrentReportsGauge(launchedTasks);

        // Started last, once the pool and collections it uses exist. Zero initial delay makes the
        // first poll run at startup; fixed delay means a slow pass pushes the next one back rather
        // than overlapping it.
        jobExecutionScheduler.scheduleWithFixedDelay(this::executionSchedulingProcess,
                0, launcherTimeInterval, TimeUnit.MILLISECONDS);

        log.debug("ScheduledTaskContainer: has been started");
    }

    @PreDestroy
    public void disposeService() {
        if (!enableService) {
            return;
        }
        log.debug("ScheduledTaskContainer: disposing...");
        // shutdownNow interrupts running work, so tasks in progress may stop mid-job.
        jobExecutionScheduler.shutdownNow();
        jobRuntimeScheduler.shutdownNow();
        log.debug("ScheduledTaskContainer: has been disposed");
    }

    /**
     * Returns the live list, not a copy.
     */
    public Collection<ScheduledTask> getLaunchedTasks() {
        return launchedTasks;
    }

    /**
     * The outer catch matters: with scheduleWithFixedDelay, an exception escaping a pass would
     * stop all later passes.
     */
    private void executionSchedulingProcess() {
        try {
            log.info("Scheduling process started: launched tasks = {}, queue size = {}/{}",
                    launchedTasks.size(), currentQuerySize, maxTaskQuerySize);

            List<ScheduledTask> finishedTasks = new ArrayList<>();
            try {
                for (ScheduledTask task : launchedTasks) {
                    Future<?> future = taskIdToScheduledFutureMap.get(task.getId());
                    // isDone is already true for a cancelled future. The submitted lambda catches
                    // its own exceptions, so a failed task also ends up here as done.
                    if (future.isDone() || future.isCancelled()) {
                        updateFinishedTask(task);
                        finishedTasks.add(task);
                    } else {
                        // Still-running tasks are relabelled BUSY on every pass, not just once.
                        updateRunningTask(task);
                    }
                }
            } finally {
                // Removing after the loop avoids modifying the list while iterating it. Doing it
                // in finally also drops tasks already relabelled FREE even if a later DAO call in
                // the loop throws.
                launchedTasks.removeAll(finishedTasks);
            }

            // Example: with threads = 4 and four tasks in flight, the pass stops here; once a
            // sweep frees one slot, the same pass can claim one task.
            if (maxTaskQuerySize <= currentQuerySize) {
                return;
            }
            // Only one task is claimed per pass, so filling three free slots takes three passes.
            Optional<ScheduledTask> freshTaskOptional = loadAndLabelNextTask();
            if (freshTaskOptional.isEmpty()) {
                return;
            }
            processNextTask(freshTaskOptional.get());
        } catch (Exception e) {
            log.error("Error during scheduling process.", e);
        }
    }

    private void updateRunningTask(ScheduledTask task) {
        scheduledTaskDao.labelJobById(task, ScheduledTaskStatus.BUSY);
    }

    private void updateFinishedTask(ScheduledTask task) {
        scheduledTaskDao.labelJobById(task, ScheduledTaskStatus.FREE);
        taskIdToScheduledFutureMap.remove(task.getId());
        currentQuerySize--;
    }

    private Optional<ScheduledTask> loadAndLabelNextTask() {
        return scheduledTaskDao.loadAndLabelNextTask(taskExpirationTime);
    }

    private void processNextTask(ScheduledTask task) {
        UUID tenantId = task.getUser().getTenantId();
        // The set is created concurrent because pool threads remove ids from it.
        Set<UUID> tenantTaskIdSet = tenantIdToTaskIdMap.computeIfAbsent(tenantId, key -> ConcurrentHashMap.newKeySet());
        tenantTaskIdSet.add(task.getId());
        metricService.initializeCurrentReportsGauge(tenantId, tenantTaskIdSet);

        Future<?> future = jobRuntimeScheduler.submit(() -> {
            try {
                log.debug("Scheduled task has been started, id = {}", task.getId());
                long executionStartTs = System.currentTimeMillis();
                scheduledTaskExecutor.executeTask(task);
                long executionEndTs = System.currentTimeMillis();
                // Reached only when executeTask returns normally. The duration recorded next
                // covers executeTask alone, in wall-clock milliseconds.
                tenantIdToTaskIdMap.get(tenantId).remove(task.getId());
                metricService.recordTasksExecutionTimeDuration(tenantId, executionEndTs - executionStartTs);
                log.info("Scheduled task has been finished, id = {}", task.getId());
            } catch (Exception e) {
                log.error("Scheduled task failed, id = {}", task.getId(), e);
            }
        });

        // Bookkeeping happens on the poll thread after submit, so the next sweep finds this task
        // in the list and its future in the map.
        currentQuerySize++;
        launchedTasks.add(task);
        taskIdToScheduledFutureMap.put(task.getId(), future);
    }
}
