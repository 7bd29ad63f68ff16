package org.evriren.trendz.task;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.dao.ml.TaskDao;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.tools.json.JsonUtils;

/**
 * Runs tasks asynchronously and persists them. While a task runs, callers get the live object,
 * which the work updates with its progress steps; once it ends it is read back from the database.
 * A failed task ends as CANCELED, like a cancelled one.
 */
@Service
public class TaskService {

    private static final Logger log = LoggerFactory.getLogger(TaskService.class);

    @Autowired
    private TaskDao taskDao;

    /**
     * Holds only tasks submitted in this process that have not ended yet. The entry is removed
     * when the work ends or is cancelled, and after that reads go to the database.
     */
    private final Map<UUID, RunningTask> runningTasks = new ConcurrentHashMap<>();

    private ExecutorService taskExecutorService;

    @PostConstruct
    public void init() {
        // At most four tasks run at once. The rest wait in the pool's queue and stay stored as
        // QUEUED meanwhile.
        taskExecutorService = Executors.newFixedThreadPool(4);
        // Tasks left unfinished by a previous run will never end, so they are marked CANCELED.
        for (TaskStatus status : new TaskStatus[]{TaskStatus.QUEUED, TaskStatus.IN_PROGRESS}) {
            for (Task task : taskDao.findTasksInStatus(status)) {
                log.info("Task {} was not finished before restart, cancel it", task.getId());
                task.setStatus(TaskStatus.CANCELED);
                taskDao.save(task);
            }
        }
    }

    @PreDestroy
    public void destroy() {
        // Interrupts running work. Tasks left unfinished here are marked CANCELED by init on the
        // next start.
        taskExecutorService.shutdownNow();
    }

    /**
     * Saves the task as QUEUED and runs the work in the background; the work's result is stored
     * as JSON in the task's jsonResult.
     */
    public <T> Task submitTask(TaskType type, UUID modelId, Function<Task, T> work) {
        // The step list is copy-on-write because the work adds steps on its own thread while
        // readers and save iterate over it.
        Task task = Task.builder()
                .id(TimeStampUUIDGenerator.generateId())
                .type(type)
                .modelId(modelId)
                .status(TaskStatus.QUEUED)
                .createdAt(System.currentTimeMillis())
                .progress(TaskProgress.builder()
                        .id(TimeStampUUIDGenerator.generateId())
                        .steps(new CopyOnWriteArrayList<>())
                        .build())
                .build();
        save(task);
        RunningTask runningTask = new RunningTask(task);
        // Listed before submission, so cancelTask can find the task even before its work starts.
        runningTasks.put(task.getId(), runningTask);
        log.info("Submit {} task {} for model {}", type, task.getId(), modelId);
        // The future is assigned only after the work is queued, so cancelTask may still see it
        // null. The cancellation checks in runTask cover that case.
        runningTask.future = taskExecutorService.submit(() -> runTask(runningTask, work));
        return task;
    }

    private <T> void runTask(RunningTask runningTask, Function<Task, T> work) {
        Task task = runningTask.task;
        try {
            // Under the RunningTask lock, this check and save cannot interleave with cancelTask.
            synchronized (runningTask) {
                // Cancelled while still queued, so the work never runs.
                if (runningTask.cancellationStatus.isCanceled()) {
                    return;
                }
                task.setStatus(TaskStatus.IN_PROGRESS);
                save(task);
            }
            long startTs = System.currentTimeMillis();
            log.info("Start executing {} task {}", task.getType(), task.getId());
            // Runs outside the lock, so cancelTask can mark the task while the work is in
            // progress.
            T result = work.apply(task);
            synchronized (runningTask) {
                // A cancel during the work wins: the result is dropped and the stored status stays
                // CANCELED.
                if (!runningTask.cancellationStatus.isCanceled()) {
                    task.setJsonResult(JsonUtils.toJson(result));
                    task.setStatus(TaskStatus.READY);
                    save(task);
                }
            }
            log.info("Task {} finished in {} ms", task.getId(), System.currentTimeMillis() - startTs);
        } catch (Throwable th) {
            synchronized (runningTask) {
                if (!runningTask.cancellationStatus.isCanceled()) {
                    log.error("Task {} failed", task.getId(), th);
                    task.setStatus(TaskStatus.CANCELED);
                    save(task);
                } else {
                    log.info("Task {} stopped after cancel: {}", task.getId(), th.toString());
                }
            }
        } finally {
            // Runs on every exit, including the early return, so later reads come from the
            // database.
            runningTasks.remove(task.getId());
        }
    }

    /**
     * Returns null when no task has this id.
     */
    public Task getTask(UUID taskId) {
        RunningTask runningTask = runningTasks.get(taskId);
        if (runningTask != null) {
            return runningTask.task;
        }
        return taskDao.findById(taskId);
    }

    /**
     * Stops a queued or running task and marks it CANCELED; a finished task stays as it is.
     */
    public void cancelTask(UUID taskId) {
        RunningTask runningTask = runningTasks.get(taskId);
        if (runningTask != null) {
            synchronized (runningTask) {
                // The work may have ended READY while the task is still listed as running.
                if (runningTask.task.getStatus() == TaskStatus.READY || runningTask.task.getStatus() == TaskStatus.CANCELED) {
                    log.warn("Task {} was canceled/finished previously", taskId);
                    return;
                }
                // Set before the interrupt, so the worker sees the cancel once it takes the lock.
                runningTask.cancellationStatus.setCanceled(true);
                runningTask.task.setStatus(TaskStatus.CANCELED);
                save(runningTask.task);
            }
            if (runningTask.future != null) {
                runningTask.future.cancel(true);
            }
            runningTasks.remove(taskId);
            log.info("Task {} canceled", taskId);
        } else {
            // Not running in this process, so only a stored QUEUED or IN_PROGRESS task is changed.
            // A missing id just logs.
            Task task = taskDao.findById(taskId);
            if (task != null && (task.getStatus() == TaskStatus.QUEUED || task.getStatus() == TaskStatus.IN_PROGRESS)) {
                task.setStatus(TaskStatus.CANCELED);
                taskDao.save(task);
            } else {
                log.warn("Task {} was canceled/finished previously", taskId);
            }
        }
    }

    /**
     * Anomaly discovery tasks of the model, running ones in their live state.
     */
    public List<Task> findAnomalyTasksForModel(UUID modelId) {
        return taskDao.findModelTasks(modelId).stream()
                .filter(t -> TaskType.FIND_ANOMALIES.equals(t.getType()))
                .map(t -> {
                    // Running tasks are swapped for their live objects, which hold progress steps
                    // not yet saved.
                    RunningTask runningTask = runningTasks.get(t.getId());
                    return runningTask != null ? runningTask.task : t;
                })
                .collect(Collectors.toList());
    }

    public void removeTaskById(UUID taskId) {
        taskDao.delete(taskId);
    }

    public void removeTaskByModelId(UUID modelId) {
        taskDao.removeModelTask(modelId);
    }

    /**
     * Steps added by the work carry no id; they get one here so each save updates their rows
     * instead of adding new ones.
     */
    private void save(Task task) {
        task.getProgress().getSteps().forEach(step -> {
            if (step.getId() == null) {
                step.setId(TimeStampUUIDGenerator.generateId());
            }
        });
        taskDao.save(task);
    }

    private static class RunningTask {
        private final Task task;
        private final TaskCancellationStatus cancellationStatus = new TaskCancellationStatus();
        private volatile Future<?> future;

        private RunningTask(Task task) {
            this.task = task;
        }
    }
}
