/*
 * Stores, lists, loads and deletes view configurations for the caller's tenant, and keeps two
 * scheduled tasks per configuration in step with its settings: a cache refresh task and a task
 * that saves calculated telemetry. Saving a configuration without an id first gives it and each of
 * its fields fresh ids, rewires runtime filters to the new field ids, validates, caps the filter
 * value sets and persists it. Only after that does it create or update the two tasks, each of
 * which may persist the configuration again to record a new task id. The lite listing reduces the
 * state of both tasks to one status per configuration.
 */
package org.evriren.trendz.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.dao.ViewConfigRepository;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.dao.sql.ViewConfigDto;
import org.evriren.trendz.domain.definition.view.config.CacheSettings;
import org.evriren.trendz.domain.definition.view.config.DateAggregationUnit;
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.domain.definition.view.config.SavingCalculatedTelemetrySettings;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewConfigLite;
import org.evriren.trendz.domain.definition.view.config.ViewConfigTaskStatus;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.definition.view.config.ViewType;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.scheduledtask.ScheduledTask;
import org.evriren.trendz.service.scheduledtask.ScheduledTaskHistoryRecord;
import org.evriren.trendz.service.scheduledtask.ScheduledTaskHistoryRecordService;
import org.evriren.trendz.service.scheduledtask.ScheduledTaskHistoryStatus;
import org.evriren.trendz.service.scheduledtask.ScheduledTaskService;
import org.evriren.trendz.service.scheduledtask.ScheduledTaskStatus;
import org.evriren.trendz.service.scheduledtask.SchedulingConfig;
import org.evriren.trendz.service.scheduledtask.cache.CacheRefreshJob;
import org.evriren.trendz.service.scheduledtask.tbdatasaving.SavingCalculatedTelemetryService;
import org.evriren.trendz.service.scheduledtask.tbdatasaving.TbDataSavingJob;

/**
 * The class-level annotation marks every public method as transactional, so a save, its task
 * bookkeeping and any re-saves of the configuration are issued from within one method call.
 */
@Service
@Transactional
public class ViewConfigServiceImpl implements ViewConfigService {

    private static final Logger log = LoggerFactory.getLogger(ViewConfigServiceImpl.class);

    @Autowired
    private ViewConfigRepository viewConfigRepository;

    /**
     * Creates, loads, updates and deletes the scheduled tasks that configurations point to by id.
     */
    @Autowired
    private ScheduledTaskService scheduledTaskService;

    @Autowired
    private ScheduledTaskHistoryRecordService scheduledTaskHistoryRecordService;

    /**
     * Used here only to validate a configuration whose telemetry saving is enabled.
     */
    @Autowired
    private SavingCalculatedTelemetryService savingCalculatedTelemetryService;

    @Override
    public List<ViewConfig> getAll(JwtSecurityUser user) {
        // Returns every configuration of the caller's tenant, each converted from its stored form
        // into the domain object.
        return Lists.newArrayList(viewConfigRepository.findAllByTenantId(user.getTenantId())).stream()
                .map(ViewConfigDto::toData)
                .collect(Collectors.toList());
    }

    @Override
    public List<ViewConfigLite> getAllLite(JwtSecurityUser user) {
        // Each row is a positional array: 0 id, 1 name, 2 view type name, 3 created and 4 updated
        // timestamps, 5 cache task id, 6 telemetry saving task id. Each row needs up to two task
        // lookups and two history lookups.
        return viewConfigRepository.findAllLiteByTenantId(user.getTenantId()).stream().map(dataArray -> {
            UUID cacheTaskId = (UUID) dataArray[5];
            UUID saveTaskId = (UUID) dataArray[6];
            ViewConfigTaskStatus cacheStatus = defineTaskStatus(cacheTaskId);
            ViewConfigTaskStatus saveStatus = defineTaskStatus(saveTaskId);
            // The two task states are merged so a configuration shows a single status in the list.
            ViewConfigTaskStatus status = uniteStatuses(cacheStatus, saveStatus);
            return ViewConfigLite.builder()
                    .id((UUID) dataArray[0])
                    .name((String) dataArray[1])
                    .viewType(ViewType.valueOf((String) dataArray[2]))
                    .createdAt((Long) dataArray[3])
                    .updatedAt((Long) dataArray[4])
                    .taskStatus(status)
                    .build();
        }).collect(Collectors.toList());
    }

    @Override
    public ViewConfig findConfigById(JwtSecurityUser user, UUID id) {
        // A null id is rejected before any query is made.
        if (id == null) {
            throw new IllegalArgumentException("Id must not be null");
        }
        // The lookup is limited to the caller's tenant, so an id from another tenant is not
        // matched.
        ViewConfigDto viewConfig = viewConfigRepository.findByIdAndTenantId(id, user.getTenantId());
        return viewConfig.toData();
    }

    @Override
    public ViewConfig save(JwtSecurityUser user, ViewConfig viewConfig) {
        // A null id marks a configuration that has not been stored yet, and only such
        // configurations get createdAt and new ids.
        if (viewConfig.getId() == null) {
            viewConfig.setCreatedAt(System.currentTimeMillis());

            viewConfig.setId(TimeStampUUIDGenerator.generateId());
            // Task ids are cleared so the job processing below creates fresh tasks. A carried-over
            // id would load a task whose job names another configuration id and make processing
            // throw TrendzInternalException.
            if (viewConfig.getCacheSettings() != null) {
                viewConfig.getCacheSettings().setTaskId(null);
            }
            if (viewConfig.getSavingCalculatedTelemetrySettings() != null) {
                viewConfig.getSavingCalculatedTelemetrySettings().setTaskId(null);
            }

            // Every field gets a new id, and oldIdMap keeps old to new so filters can follow.
            // Example: field A becomes N, and a filter on A then points at N. A filter on an id
            // that belongs to no field keeps its id. If two fields share an old id, the map keeps
            // the later new id.
            List<ViewField> fields = viewConfig.getAllFields();
            Map<UUID, UUID> oldIdMap = new HashMap<>();
            fields.forEach(f -> {
                UUID newId = TimeStampUUIDGenerator.generateId();
                oldIdMap.put(f.getId(), newId);
                f.setId(newId);
            });
            if (CollectionUtils.isNotEmpty(viewConfig.getRuntimeFilters())) {
                viewConfig.getRuntimeFilters().forEach(rf -> {
                    UUID updatedId = oldIdMap.get(rf.getViewFieldId());
                    if (updatedId != null) {
                        rf.setViewFieldId(updatedId);
                    }
                });
            }
        }
        // updatedAt is refreshed on every save, new or existing.
        viewConfig.setUpdatedAt(System.currentTimeMillis());

        // Validation runs after the ids are rewritten, so the validator sees the final field and
        // filter ids.
        validateViewConfigSave(user, viewConfig);

        // Limit the options and selection of each filter to 200 entries.
        for (RuntimeFilterField filter : viewConfig.getRuntimeFilters()) {
            // Values are collected back into a Set, and which 200 survive depends on the iteration
            // order of the source collection.
            if (filter.getOptions() != null) {
                filter.setOptions(filter.getOptions().stream().limit(200).collect(Collectors.toSet()));
            }
            if (filter.getSelection() != null) {
                filter.setSelection(filter.getSelection().stream().limit(200).collect(Collectors.toSet()));
            }
        }


        // The tenant comes from the user, not from the incoming configuration.
        ViewConfigDto from = ViewConfigDto.from(user.getTenant(), viewConfig);
        // Job processing works on the object returned by the repository, not on the argument.
        ViewConfig savedConfig = viewConfigRepository.save(from).toData();
        // The cache task is handled before the telemetry task, and both work on the same
        // savedConfig object. A cache task id set by the first call is therefore carried into any
        // re-save made by the second.
        processCachingJob(user, savedConfig);
        processSavingCalculatedTelemetryJob(user, savedConfig);
        return savedConfig;
    }

    @Override
    public boolean delete(JwtSecurityUser user, UUID id) {
        TenantId tenantId = user.getTenant();

        // Both task ids stored on the row are deleted from the scheduler before the row itself, so
        // no task is left pointing at a deleted configuration.
        ViewConfigDto configDto = viewConfigRepository.findByIdAndTenantId(id, tenantId.getId());
        if (configDto.getTaskId() != null) {
            scheduledTaskService.deleteTask(configDto.getTaskId());
        }
        if (configDto.getCalculatedTelemetrySavingTaskId() != null) {
            scheduledTaskService.deleteTask(configDto.getCalculatedTelemetrySavingTaskId());
        }
        viewConfigRepository.deleteByIdAndTenantId(id, tenantId.getId());
        // Returns true whenever the method completes, whether or not a row was removed.
        return true;
    }


    /**
     * Validation is delegated only when the telemetry saving settings exist and are enabled.
     * Disabled or absent settings skip it entirely.
     */
    private void validateViewConfigSave(JwtSecurityUser user, ViewConfig viewConfig) {
        SavingCalculatedTelemetrySettings settings = viewConfig.getSavingCalculatedTelemetrySettings();
        if (settings != null && settings.isEnable()) {
            savingCalculatedTelemetryService.validateViewConfig(user, viewConfig);
        }
    }


    /**
     * Three cases: no task and enabled creates a task; no task and disabled does nothing; an
     * existing task is always updated, including its enabled flag, so turning the setting off
     * pauses the task rather than deleting it.
     */
    private void processSavingCalculatedTelemetryJob(JwtSecurityUser user, ViewConfig viewConfig) {
        SavingCalculatedTelemetrySettings settings = viewConfig.getSavingCalculatedTelemetrySettings();
        if (settings != null) {

            // The date picker start timestamp serves as the job's starting point, both for a new
            // job and when an existing one is updated.
            long firstExecutionTime = viewConfig.getDatePickerConfig().getStartTs();

            if (settings.getTaskId() == null) {
                if (settings.isEnable()) {
                    TbDataSavingJob job = TbDataSavingJob.builder()
                            .id(TimeStampUUIDGenerator.generateId())
                            .viewConfigId(viewConfig.getId())
                            .lastExecutionTime(firstExecutionTime).build();

                    SchedulingConfig schedulingConfig;
                    schedulingConfig = generateSchedulingConfig(settings.getExecutionTimeUnit(), settings.getExecutionTimeUnitCount());
                    // The new task holds exactly one job.
                    ScheduledTask newTask = scheduledTaskService.createTask(user, schedulingConfig, Lists.newArrayList(job), true);
                    // The new task id is written back and the configuration saved again so the
                    // link survives. The re-saved result is not used further.
                    viewConfig.getSavingCalculatedTelemetrySettings().setTaskId(newTask.getId());

                    ViewConfigDto from = ViewConfigDto.from(user.getTenant(), viewConfig);
                    viewConfigRepository.save(from).toData();
                }
            } else {
                ScheduledTask loadedTask = scheduledTaskService.getTaskById(settings.getTaskId());
                // The task is read as holding a single TbDataSavingJob. A task with another job
                // type fails the cast with ClassCastException.
                TbDataSavingJob job = (TbDataSavingJob) loadedTask.getScheduledJobCollection().getScheduledJobs().iterator().next();
                // Rejects a task id that belongs to a different configuration rather than
                // rescheduling a job that is not this configuration's own.
                if (!job.getViewConfigId().equals(viewConfig.getId())) {
                    throw new TrendzInternalException("The given tb data saving job has relation to another view config");
                }
                // Each save resets the job's last execution time to the date picker start.
                job.setLastExecutionTime(firstExecutionTime);

                loadedTask.setEnabled(settings.isEnable());
                SchedulingConfig schedulingConfig;
                schedulingConfig = generateSchedulingConfig(settings.getExecutionTimeUnit(), settings.getExecutionTimeUnitCount());
                loadedTask.setSchedulingConfig(schedulingConfig);
                // The task is reassigned to the user who saved the configuration most recently.
                loadedTask.setUser(user);
                scheduledTaskService.updateTask(loadedTask);

            }
        }
    }


    /**
     * Unlike the telemetry path, nothing at all happens when settings or the refresh unit are
     * missing, so an existing cache task is then left as it is.
     */
    private void processCachingJob(JwtSecurityUser user, ViewConfig viewConfig) {
        CacheSettings cacheSettings = viewConfig.getCacheSettings();
        if (cacheSettings == null || cacheSettings.getRefreshFrequencyTimeUnit() == null) {
            return;
        }
        if (cacheSettings.getTaskId() != null) {
            ScheduledTask loadedTask = scheduledTaskService.getTaskById(cacheSettings.getTaskId());
            CacheRefreshJob job = (CacheRefreshJob) loadedTask.getScheduledJobCollection().getScheduledJobs().iterator().next();
            if (!job.getViewConfigId().equals(viewConfig.getId())) {
                throw new TrendzInternalException("The given cache job has relation to another view config");
            }
            SchedulingConfig schedulingConfig = generateSchedulingConfigForCache(cacheSettings);
            // The task's enabled flag follows autoRefreshCache, which pauses or resumes it without
            // deleting it.
            loadedTask.setEnabled(cacheSettings.isAutoRefreshCache());
            loadedTask.setSchedulingConfig(schedulingConfig);
            loadedTask.setUser(user);
            scheduledTaskService.updateTask(loadedTask);
        } else if (cacheSettings.isAutoRefreshCache()) {
            long firstRefreshTime = viewConfig.getDatePickerConfig().getStartTs();
            CacheRefreshJob job = CacheRefreshJob.builder()
                    .id(TimeStampUUIDGenerator.generateId())
                    .viewConfigId(viewConfig.getId())
                    .lastRefreshTime(firstRefreshTime).build();
            SchedulingConfig schedulingConfig = generateSchedulingConfigForCache(cacheSettings);
            ScheduledTask newTask = scheduledTaskService.createTask(user, schedulingConfig, Lists.newArrayList(job), true);
            viewConfig.getCacheSettings().setTaskId(newTask.getId());
            ViewConfigDto from = ViewConfigDto.from(user.getTenant(), viewConfig);
            viewConfigRepository.save(from).toData();
        }
    }

    /**
     * Supports MINUTE through MONTH only. QUARTER or YEAR reaches the default branch and throws.
     * The count is widened to long before multiplying, so 2 WEEK gives 14 days with no int
     * overflow.
     */
    private SchedulingConfig generateSchedulingConfigForCache(CacheSettings cacheSettings) {
        SchedulingConfig.SchedulingConfigBuilder builder = SchedulingConfig.builder().initialDelay(0L);
        int unitCount = cacheSettings.getRefreshFrequencyTimeUnitCount();
        DateAggregationUnit timeUnit = cacheSettings.getRefreshFrequencyTimeUnit();
        switch (timeUnit) {
            case MONTH:
                return builder.regularDelay(unitCount * 30L).delayTimeUnit(TimeUnit.DAYS).build();
            case WEEK:
                return builder.regularDelay(unitCount * 7L).delayTimeUnit(TimeUnit.DAYS).build();
            case DAY:
                return builder.regularDelay(unitCount).delayTimeUnit(TimeUnit.DAYS).build();
            case HOUR:
                return builder.regularDelay(unitCount).delayTimeUnit(TimeUnit.HOURS).build();
            case MINUTE:
                return builder.regularDelay(unitCount).delayTimeUnit(TimeUnit.MINUTES).build();
            default:
                throw new TrendzInternalException("Unit not supported : " + timeUnit);
        }
    }

    /**
     * First run is immediate (initial delay 0), then repeats every unitCount units. Calendar units
     * are approximated in days: QUARTER is 90 days per unit, YEAR 365, so 2 quarters gives 180
     * days.
     */
    private SchedulingConfig generateSchedulingConfig(DateAggregationUnit unit, int unitCount) {
        SchedulingConfig.SchedulingConfigBuilder builder = SchedulingConfig.builder().initialDelay(0L);
        // Switching on a null unit throws NullPointerException. Unlike the cache path, the caller
        // does not check the unit for null.
        switch (unit) {
            case MONTH:
                return builder.regularDelay(unitCount * 30L).delayTimeUnit(TimeUnit.DAYS).build();
            case WEEK:
                return builder.regularDelay(unitCount * 7L).delayTimeUnit(TimeUnit.DAYS).build();
            case DAY:
                return builder.regularDelay(unitCount).delayTimeUnit(TimeUnit.DAYS).build();
            case HOUR:
                return builder.regularDelay(unitCount).delayTimeUnit(TimeUnit.HOURS).build();
            case MINUTE:
                return builder.regularDelay(unitCount).delayTimeUnit(TimeUnit.MINUTES).build();
            case QUARTER:
                return builder.regularDelay(unitCount * 30L * 3L).delayTimeUnit(TimeUnit.DAYS).build();
            case YEAR:
                return builder.regularDelay(unitCount * 365L).delayTimeUnit(TimeUnit.DAYS).build();
            default:
                throw new TrendzInternalException("Unit not supported : " + unit);
        }
    }

    /**
     * Used for both task ids despite the parameter name. No task gives NO_TASKS, a BUSY task gives
     * RUNNING, and otherwise the latest history record decides: SUCCESSFUL gives SUCCESS, FAILED
     * gives FAILED, any other record status gives RUNNING, and no record gives INITIALIZED.
     */
    private ViewConfigTaskStatus defineTaskStatus(UUID cacheTaskId) {
        Optional<ScheduledTaskStatus> taskStatus = Optional.ofNullable(cacheTaskId)
                .map(id -> scheduledTaskService.getTaskById(id))
                .map(ScheduledTask::getStatus);
        // The comparator is reversed, so min returns the newest record. Example: timestamps 100
        // and 300 yield the 300 record. History is requested even when the task id is null.
        Optional<ScheduledTaskHistoryRecord> taskLastRecord = scheduledTaskHistoryRecordService.getHistoryRecordsForScheduledTask(cacheTaskId).stream()
                .min((o1, o2) -> Long.compare(o2.getRecordTimestamp(), o1.getRecordTimestamp()));
        ViewConfigTaskStatus resultStatus = ViewConfigTaskStatus.NO_TASKS;
        if (taskStatus.isPresent()) {
            if (taskStatus.get().equals(ScheduledTaskStatus.BUSY)) {
                resultStatus = ViewConfigTaskStatus.RUNNING;
            } else if (taskLastRecord.isPresent()) {
                ScheduledTaskHistoryStatus recordStatus = taskLastRecord.get().getStatus();
                if (recordStatus == ScheduledTaskHistoryStatus.SUCCESSFUL) {
                    resultStatus = ViewConfigTaskStatus.SUCCESS;
                } else if (recordStatus == ScheduledTaskHistoryStatus.FAILED) {
                    resultStatus = ViewConfigTaskStatus.FAILED;
                } else {
                    resultStatus = ViewConfigTaskStatus.RUNNING;
                }
            } else {
                resultStatus = ViewConfigTaskStatus.INITIALIZED;
            }
        }

        return resultStatus;
    }

    /**
     * Priority is RUNNING, then FAILED, SUCCESS, INITIALIZED, and lastly NO_TASKS. Example:
     * SUCCESS and FAILED give FAILED, and NO_TASKS and INITIALIZED give INITIALIZED. The set
     * collapses equal inputs, which changes nothing.
     */
    private ViewConfigTaskStatus uniteStatuses(ViewConfigTaskStatus s1, ViewConfigTaskStatus s2) {
        Set<ViewConfigTaskStatus> set = Sets.newHashSet(s1, s2);
        if (set.contains(ViewConfigTaskStatus.RUNNING)) {
            return ViewConfigTaskStatus.RUNNING;
        } else if (set.contains(ViewConfigTaskStatus.FAILED)) {
            return ViewConfigTaskStatus.FAILED;
        } else if (set.contains(ViewConfigTaskStatus.SUCCESS)) {
            return ViewConfigTaskStatus.SUCCESS;
        } else if (set.contains(ViewConfigTaskStatus.INITIALIZED)) {
            return ViewConfigTaskStatus.INITIALIZED;
        } else {
            return ViewConfigTaskStatus.NO_TASKS;
        }
    }
}
