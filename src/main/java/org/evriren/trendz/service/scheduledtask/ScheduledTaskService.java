/*
 * Creates, reads, updates and deletes scheduled tasks through the DAO, refusing creation and
 * update for customer users. When enabled, it logs one diagnostic snapshot a minute after startup:
 * the container's launched-task count, plus every user's enabled tasks at debug level.
 * makeSchedulingConfig turns a count of date units into a delay starting at once, with months
 * taken as 30 days and weeks as 7.
 */
package org.evriren.trendz.service.scheduledtask;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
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
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.domain.definition.view.config.DateAggregationUnit;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.security.AuthenticationService;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.SystemConfigService;
import org.evriren.trendz.service.definition.BusinessEntityService;

@Service
public class ScheduledTaskService {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTaskService.class);

    /**
     * Same property the container reads; when false, no logging scheduler is created.
     */
    @Value("${scheduled-service.enable}")
    private boolean enableService;

    @Autowired
    private SystemConfigService systemConfigService;

    @Autowired
    private BusinessEntityService businessEntityService;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private ScheduledTaskDao scheduledTaskDao;

    @Autowired
    private ScheduledTaskContainer scheduledTaskContainer;

    @Autowired
    private ScheduledTaskHistoryRecordService scheduledTaskHistoryRecordService;

    private ScheduledExecutorService loggingScheduler;

    @PostConstruct
    public void initializeService() {
        if (!enableService) {
            log.debug("ScheduledTaskService is not enabled!");
            return;
        }
        log.debug("ScheduledTaskService: is starting...");
        loggingScheduler = Executors.newScheduledThreadPool(1);
        // schedule runs once, not periodically: a single snapshot 60 seconds after startup.
        loggingScheduler.schedule(this::serviceLogging, 60, TimeUnit.SECONDS);
        log.debug("ScheduledTaskService: has been started");
    }

    @PreDestroy
    public void disposeService() {
        if (!enableService) {
            return;
        }
        log.debug("ScheduledTaskService: disposing...");
        loggingScheduler.shutdownNow();
        log.debug("ScheduledTaskService: has been disposed");
    }

    /**
     * The debug block loads every user and each user's enabled tasks, so those queries run only
     * when debug logging is on.
     */
    private void serviceLogging() {
        log.info("Count of enabled tasks = {}", scheduledTaskContainer.getLaunchedTasks().size());

        if (log.isDebugEnabled()) {
            List<JwtSecurityUser> allUsers = scheduledTaskDao.getAllUsers();
            for (JwtSecurityUser user : allUsers) {
                log.debug("User: " + user);
                for (ScheduledTask task : getAllEnabledTasks(user)) {
                    log.debug("Task: id = {}, scheduling config = {}, jobs = {} ",
                            task.getId(), task.getSchedulingConfig(), task.getScheduledJobCollection());
                }
            }
        }
    }

    public List<ScheduledTask> getAllEnabledTasks(JwtSecurityUser user) {
        return scheduledTaskDao.getAllEnabled(user);
    }

    public ScheduledTask getTaskById(UUID id) {
        return scheduledTaskDao.getById(id);
    }

    public ScheduledTask createTask(JwtSecurityUser user, SchedulingConfig config, List<ScheduledJob> jobList,
                                    boolean launch) {
        // Checked before anything is built, so a customer user gets no task and no DAO call.
        if (user.isCustomerUser()) {
            throw new IllegalStateException("The customer users can not create scheduled tasks, only tenant users.");
        }

        // enabled comes straight from the launch flag, and each new task starts FREE with
        // lastUpdateTime 0.
        ScheduledTask task = ScheduledTask.builder()
                .id(TimeStampUUIDGenerator.generateId())
                .user(user)
                .enabled(launch)
                .lastUpdateTime(0L)
                .status(ScheduledTaskStatus.FREE)
                .schedulingConfig(new SchedulingConfig(config))
                .scheduledJobCollection(new ScheduledJobCollection(Lists.newArrayList(jobList)))
                .build();

        // Every job gets a fresh id, overwriting any id it came with. Because the jobs are shared,
        // the caller's job objects change too.
        task.getScheduledJobCollection().getScheduledJobs()
                .forEach(job -> job.setId(TimeStampUUIDGenerator.generateId()));
        scheduledTaskDao.save(task);
        return task;
    }

    public ScheduledTask updateTask(ScheduledTask task) {
        // Checks the user carried on the incoming task, not the user stored with it.
        if (task.getUser().isCustomerUser()) {
            throw new IllegalStateException("The customer users can not update scheduled tasks, only tenant users.");
        }

        // The stored copy is used only to prove the task exists; the incoming task is saved as
        // given.
        ScheduledTask saved = scheduledTaskDao.getById(task.getId());
        if (saved == null) {
            throw new IllegalArgumentException("Task doesn't exist, it can't be updated");
        }
        return scheduledTaskDao.save(task);
    }

    public void deleteTask(UUID taskId) {
        log.debug("ScheduledTaskService: deleting scheduled task, ID: {}", taskId);
        // The task is removed before its history, so if history removal throws, the task is
        // already gone.
        scheduledTaskDao.remove(taskId);
        scheduledTaskHistoryRecordService.removeHistoryRecordsForScheduledTask(taskId);
        log.debug("ScheduledTaskService: scheduled task has been deleted.");
    }

    public void deleteAllTasks(JwtSecurityUser user) {
        scheduledTaskDao.removeAll(user);
    }

    /**
     * Example: (2, MONTH) gives regularDelay 60 in DAYS, and (3, WEEK) gives 21 in DAYS. MONTH and
     * WEEK multiply by long constants, so the product is computed in long arithmetic.
     */
    public static SchedulingConfig makeSchedulingConfig(int unitCount, DateAggregationUnit timeUnit) {
        SchedulingConfig.SchedulingConfigBuilder builder = SchedulingConfig.builder()
                .initialDelay(0L);

        switch (timeUnit) {
            case MONTH:
                return builder.regularDelay(unitCount * 30L)
                        .delayTimeUnit(TimeUnit.DAYS)
                        .build();

            case WEEK:
                return builder.regularDelay(unitCount * 7L)
                        .delayTimeUnit(TimeUnit.DAYS)
                        .build();

            case DAY:
                return builder.regularDelay(unitCount)
                        .delayTimeUnit(TimeUnit.DAYS)
                        .build();

            case HOUR:
                return builder.regularDelay(unitCount)
                        .delayTimeUnit(TimeUnit.HOURS)
                        .build();

            case MINUTE:
                return builder.regularDelay(unitCount)
                        .delayTimeUnit(TimeUnit.MINUTES)
                        .build();

            // Any unit not handled above is rejected here rather than mapped to a default.
            default:
                throw new TrendzInternalException("Unit not supported : " + timeUnit);

        }
    }
}
