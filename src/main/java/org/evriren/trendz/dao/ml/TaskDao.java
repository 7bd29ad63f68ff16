/*
 * Wraps the task repository with conversion between stored TaskDto rows and Task objects, and logs
 * each call's elapsed milliseconds at debug level. The class-level @Transactional makes each
 * public method one transaction, so the three deletes in removeModelTask commit or roll back
 * together. Reads convert rows with TaskDto::toData, while save converts the other way with
 * TaskDto.from and returns the stored result converted back.
 */
package org.evriren.trendz.dao.ml;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.trendz.dao.sql.ProgressStepRepository;
import org.evriren.trendz.dao.sql.TaskDto;
import org.evriren.trendz.dao.sql.TaskProgressDto;
import org.evriren.trendz.dao.sql.TaskProgressRepository;
import org.evriren.trendz.task.Task;
import org.evriren.trendz.task.TaskStatus;

@Component
@Transactional
public class TaskDao {

    private static final Logger log = LoggerFactory.getLogger(TaskDao.class);

    @Autowired
    private TaskRepository taskRepository;

    @Autowired
    private TaskProgressRepository taskProgressRepository;

    @Autowired
    private ProgressStepRepository progressStepRepository;

    public Task save(Task task) {
        log.trace("Trying to save task with id = {}", task.getId());
        // Timings use wall-clock milliseconds, so the logged duration covers the conversion and
        // the repository call together.
        long startTime = System.currentTimeMillis();
        // The result is converted from the entity the repository returns, so values produced
        // during the save appear in it rather than in the argument.
        Task savedTask = taskRepository.save(TaskDto.from(task)).toData();
        long endTime = System.currentTimeMillis();
        log.debug("Task has been saved with id = {}, time = {}", savedTask.getId(), (endTime - startTime));
        return savedTask;
    }

    public Task findById(UUID id) {
        log.trace("Trying to find task with id = {}", id);
        long startTime = System.currentTimeMillis();
        // A missing id yields null, not an exception, so callers must check the result.
        Task result = taskRepository.findById(id).map(TaskDto::toData).orElse(null);
        long endTime = System.currentTimeMillis();
        if (result == null) {
            log.debug("Task is not found with id = {}, time = {}", id, (endTime - startTime));
        } else {
            log.debug("Task has been found with id = {}, time = {}", result.getId(), (endTime - startTime));
        }
        return result;
    }

    public void delete(UUID id ) {
        log.trace("Trying to delete task with id = {}", id);
        long startTime = System.currentTimeMillis();
        taskRepository.deleteById(id);
        long endTime = System.currentTimeMillis();
        log.debug("Task has been delete with id = {}, time = {}", id, (endTime - startTime));
    }

    public List<Task> findModelTasks(UUID modelId) {
        log.trace("Trying to find List of Tasks with modelId = {}", modelId);
        long startTime = System.currentTimeMillis();
        List<Task> tasks = taskRepository.findByModelId(modelId).stream().map(TaskDto::toData).collect(Collectors.toList());
        long endTime = System.currentTimeMillis();
        log.debug("{} tasks has been found with modelId = {}, time = {}", tasks.size(), modelId, (endTime - startTime));
        return tasks;
    }

    public void removeModelTask(UUID modelId) {
        log.trace("Trying to remove List of Tasks with modelId = {}", modelId);
        long startTime = System.currentTimeMillis();
        // Tasks are read before the bulk delete because their progress ids can only be collected
        // while the task rows still exist.
        List<TaskDto> modelTasks = taskRepository.findByModelId(modelId);
        Set<UUID> taskProgressIds = modelTasks.stream().map(TaskDto::getProgress).map(TaskProgressDto::getId).collect(Collectors.toSet());
        taskRepository.removeByModelId(modelId);
        // With no tasks for the model the set is empty and both progress deletes are skipped;
        // otherwise progress steps are removed by their task progress ids before the progress rows
        // themselves.
        if (!taskProgressIds.isEmpty()) {
            progressStepRepository.removeAllByTaskProgressIds(taskProgressIds);
            taskProgressRepository.removeAllByIds(taskProgressIds);
        }
        long endTime = System.currentTimeMillis();
        log.debug("Tasks has been remove with modelId = {}, time = {}", modelId, (endTime - startTime));
    }

    public List<Task> findTasksInStatus(TaskStatus status) {
        log.trace("Trying to find List of Tasks with status = {}", status);
        long startTime = System.currentTimeMillis();
        List<Task> tasks = taskRepository.findTasksInStatus(status).stream().map(TaskDto::toData).collect(Collectors.toList());
        long endTime = System.currentTimeMillis();
        log.debug("{} Tasks found with status = {}, time = {}", tasks.size(), status, (endTime - startTime));
        return tasks;
    }

}
