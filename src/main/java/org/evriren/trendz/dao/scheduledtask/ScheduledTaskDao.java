/*
 * Stores scheduled tasks and their jobs in separate repositories and reassembles them on read:
 * each task query is followed by a job query keyed on task id, and the jobs it returns are
 * appended to each task's job collection. Writes and deletes call both repositories, and the
 * class-level @Transactional runs each public method as one transaction. loadAndLabelNextTask
 * fetches at most one task that the repository's fresh-job query accepts for the given expiration
 * time and the current time. It then marks that task BUSY both in the database and on the returned
 * object.
 */
package org.evriren.trendz.dao.scheduledtask;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.scheduledtask.ScheduledJob;
import org.evriren.trendz.service.scheduledtask.ScheduledJobCollection;
import org.evriren.trendz.service.scheduledtask.ScheduledTask;
import org.evriren.trendz.service.scheduledtask.ScheduledTaskStatus;

@Component
@Transactional
public class ScheduledTaskDao {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTaskDao.class);

    @Autowired
    private ScheduledTaskRepository scheduledTaskRepository;
    @Autowired
    private ScheduledJobRepository scheduledJobRepository;

    public Optional<ScheduledTask> loadAndLabelNextTask(long expirationTime) {
        // PageRequest.of(0, 1) limits the query to its first result, so at most one task is loaded
        // and labelled.
        List<ScheduledTask> tasks = scheduledTaskRepository.
                loadFreshJobs(expirationTime, System.currentTimeMillis(), PageRequest.of(0, 1)).
                stream().map(ScheduledTaskDto::toData).collect(Collectors.toList());
        if (tasks.isEmpty()) {
            return Optional.empty();
        } else {
            loadJobsForGivenTasks(tasks);
            ScheduledTask task = tasks.iterator().next();
            // The label is written after the jobs are attached; the returned task carries BUSY and
            // the same timestamp that was stored.
            labelJobById(task, ScheduledTaskStatus.BUSY);
            return Optional.of(task);
        }
    }

    public void labelJobById(ScheduledTask task, ScheduledTaskStatus status) {
        // One timestamp feeds both the database update and the in-memory task, so the two stay
        // equal.
        long now = System.currentTimeMillis();
        scheduledTaskRepository.labelJobById(task.getId(), status, now);
        task.setStatus(status);
        task.setLastUpdateTime(now);
    }

    public List<JwtSecurityUser> getAllUsers() {
        List<Object[]> allUsers = scheduledTaskRepository.findAllUsers();
        // Each row holds the tenant, customer and user ids in that order; distinct drops repeats
        // according to JwtSecurityUser equality.
        return allUsers.stream()
                .map(o -> new JwtSecurityUser((UUID) o[0], (UUID) o[1], (UUID) o[2]))
                .distinct()
                .collect(Collectors.toList());
    }

    public List<ScheduledTask> getAll(JwtSecurityUser user) {
        List<ScheduledTask> tasks =
                scheduledTaskRepository.findAllBySecurityUser(user.getTenantId(), user.getCustomerId(), user.getUserId()).
                        stream().map(ScheduledTaskDto::toData).collect(Collectors.toList());
        loadJobsForGivenTasks(tasks);
        return tasks;
    }

    public List<ScheduledTask> getAllEnabled(JwtSecurityUser user) {
        List<ScheduledTask> tasks =
                scheduledTaskRepository.findAllEnabledBySecurityUser(user.getTenantId(), user.getCustomerId(), user.getUserId()).stream().
                        map(ScheduledTaskDto::toData).collect(Collectors.toList());
        loadJobsForGivenTasks(tasks);
        return tasks;
    }

    public ScheduledTask getById(UUID id) {
        ScheduledTask task = scheduledTaskRepository.findById(id).map(ScheduledTaskDto::toData).orElse(null);
        // Returns null for an unknown id; otherwise the jobs are fetched by task id and appended
        // to the collection the converted task already has.
        if (task != null) {
            List<ScheduledJob> jobs = scheduledJobRepository.getJobListByTaskId(id).stream().map(ScheduledJobDto::toData).collect(Collectors.toList());
            task.getScheduledJobCollection().getScheduledJobs().addAll(jobs);
        }
        return task;
    }

    /**
     * Jobs are linked by the saved task's id, so a new task without an id gets jobs with the
     * generated task id.
     */
    public ScheduledTask save(ScheduledTask task) {
        ScheduledTaskDto savedTaskDto = scheduledTaskRepository.save(ScheduledTaskDto.from(task));
        ScheduledTask savedTask = savedTaskDto.toData();
        // Jobs come from the argument task, not the saved one, and are linked to the saved id;
        // Lists.newArrayList copies the Iterable that saveAll returns.
        List<ScheduledJobDto> savedJobDtos = Lists.newArrayList(scheduledJobRepository.saveAll(
                task.getScheduledJobCollection().getScheduledJobs().stream().map(job -> ScheduledJobDto.from(job, savedTask.getId())).
                        collect(Collectors.toList())));
        // The job collection is replaced with the saved jobs, converted back from their stored
        // JSON.
        savedTask.setScheduledJobCollection(new ScheduledJobCollection(savedJobDtos.stream().map(ScheduledJobDto::toData).collect(Collectors.toList())));
        return savedTask;
    }

    public void remove(UUID id) {
        // Both deletes run in the same transaction, so the jobs are removed together with the
        // task.
        scheduledTaskRepository.deleteById(id);
        scheduledJobRepository.removeJobsByTaskId(id);
    }

    /**
     * Jobs are deleted first, so the job delete, which selects through the tasks, still finds
     * them; the tasks are deleted afterwards.
     */
    public void removeAll(JwtSecurityUser user) {
        scheduledJobRepository.removeAllJobsByUser(user.getTenantId(), user.getCustomerId(), user.getUserId());
        scheduledTaskRepository.removeAllBySecurityUser(user.getTenantId(), user.getCustomerId(), user.getUserId());
    }

    private void loadJobsForGivenTasks(List<ScheduledTask> tasks) {
        // A single job query serves the whole list. Example: jobs stored for tasks A, A and B
        // group to {A: two jobs, B: one job}; a task C with no jobs gets an empty list from
        // computeIfAbsent, so its collection stays unchanged.
        Set<UUID> taskIdSet = tasks.stream().map(ScheduledTask::getId).collect(Collectors.toSet());
        Map<UUID, List<ScheduledJobDto>> taskToJobListMap = scheduledJobRepository.getJobListByTaskIdSet(taskIdSet)
                .stream().collect(Collectors.groupingBy(ScheduledJobDto::getTaskId));
        for (ScheduledTask task : tasks) {
            List<ScheduledJob> jobs = taskToJobListMap.computeIfAbsent(task.getId(), i -> new ArrayList<>())
                    .stream().map(ScheduledJobDto::toData).collect(Collectors.toList());
            task.getScheduledJobCollection().getScheduledJobs().addAll(jobs);
        }
    }

}
