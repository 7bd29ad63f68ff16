/*
 * Manages stored view configs for a JWT-authenticated user: listing, search, favorites, rename,
 * save, duplicate, move and delete, plus the scheduled cache-refresh and telemetry-saving tasks
 * tied to each config. Most public methods first fetch the user's sub-customer ids from the
 * relation service and pass that set with the user to the DAO, which scopes reads and writes.
 * Write operations use the static ownership checks on the config or the target collection before
 * calling the DAO. Saving validates a config, stores it, then creates or updates its scheduled
 * tasks, storing the config again when a new task id must be recorded. Listing by collection
 * derives one combined task status per config from each task's state and its newest history
 * record.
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
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.dao.view.ViewConfigDao;
import org.evriren.trendz.domain.definition.view.config.CacheSettings;
import org.evriren.trendz.domain.definition.view.config.DateAggregationUnit;
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.domain.definition.view.config.SavingCalculatedTelemetrySettings;
import org.evriren.trendz.domain.definition.view.config.ViewCollection;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewConfigLite;
import org.evriren.trendz.domain.definition.view.config.ViewConfigTaskStatus;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.exception.view.EmptySearchFilterException;
import org.evriren.trendz.exception.view.TrendzViewException;
import org.evriren.trendz.exception.view.ViewCollectionNotFoundException;
import org.evriren.trendz.exception.view.ViewCollectionNullIdException;
import org.evriren.trendz.exception.view.ViewConfigNotFoundException;
import org.evriren.trendz.exception.view.ViewConfigNullIdException;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.provider.TbCustomerRelationService;
import org.evriren.trendz.service.scheduledtask.ScheduledJob;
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

@Service
@Transactional
public class ViewConfigService {

    private static final Logger log = LoggerFactory.getLogger(ViewConfigService.class);

    @Autowired
    private ViewConfigDao viewConfigDao;

    @Autowired
    private ViewCollectionService viewCollectionService;

    @Autowired
    private ScheduledTaskService scheduledTaskService;

    @Autowired
    private ScheduledTaskHistoryRecordService scheduledTaskHistoryRecordService;

    @Autowired
    private SavingCalculatedTelemetryService savingCalculatedTelemetryService;

    /**
     * Supplies the sub-customer id set that the scoped DAO calls take alongside the user; it is
     * fetched again on each public call that needs it.
     */
    @Autowired
    private TbCustomerRelationService relationService;

    public Set<ViewConfigLite> getFavoriteConfigs(String jwtToken, JwtSecurityUser user) {
        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);
        return this.viewConfigDao.getAllFavorite(user, subCustomers);
    }

    public boolean addFavoriteConfig(String jwtToken, JwtSecurityUser user, UUID configId) {
        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);

        // The lookup is already scoped to the user and sub-customers. The ownership check is
        // stricter, so a config the user can see but does not own is rejected with a
        // TrendzViewException rather than reported as not found.
        ViewConfig viewConfig = findConfigById(jwtToken, user, configId).orElseThrow(() -> new ViewConfigNotFoundException(configId));
        if (!ViewConfig.checkUserOwnership(viewConfig, user)) {
            throw new TrendzViewException("You can not add to or remove from favorites configs that are not yours");
        }
        viewConfigDao.addToFavorite(user, subCustomers, viewConfig.getId());
        return true;
    }

    public boolean removeFavoriteConfig(String jwtToken, JwtSecurityUser user, UUID configId) {
        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);

        ViewConfig viewConfig = findConfigById(jwtToken, user, configId).orElseThrow(() -> new ViewConfigNotFoundException(configId));
        if (!ViewConfig.checkUserOwnership(viewConfig, user)) {
            throw new TrendzViewException("You can not add to or remove from favorites configs that are not yours");
        }
        // Removing a config that is not marked favorite is reported as not found, the same as a
        // missing config.
        if (!viewConfig.isFavorite()) {
            throw new ViewConfigNotFoundException(configId);
        }
        viewConfigDao.removeFromFavorite(user, subCustomers, viewConfig.getId());
        return true;
    }

    public Set<ViewConfigLite> getAllConfigsByWord(String jwtToken, JwtSecurityUser user, String prefix) {
        // StringUtils.isEmpty is true for both a null and a zero-length prefix, so neither reaches
        // the DAO; a prefix made only of spaces is not empty and passes.
        if (StringUtils.isEmpty(prefix)) {
            throw new EmptySearchFilterException();
        }

        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);
        return viewConfigDao.getAllLiteByWord(user, subCustomers, prefix);
    }

    public Set<ViewConfig> getAllConfigs(String jwtToken, JwtSecurityUser user) {
        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);
        return viewConfigDao.getAll(user, subCustomers);
    }

    public Set<ViewConfigLite> getAllLite(String jwtToken, JwtSecurityUser user) {
        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);
        return viewConfigDao.getAllLite(user, subCustomers);
    }

    public Set<ViewConfigLite> getAllLiteByCollection(String jwtToken, JwtSecurityUser user, UUID collectionId) {
        if (collectionId == null) {
            throw new ViewCollectionNullIdException();
        }

        // The root collection id is accepted without a lookup. Any other id must resolve to a
        // collection the user can see, or the call fails before the DAO is queried.
        if (!collectionId.equals(ViewCollection.ROOT_ID)) {
            Optional<ViewCollection> collection = viewCollectionService.findById(jwtToken, user, collectionId);
            if (collection.isEmpty()) {
                throw new ViewCollectionNotFoundException(collectionId);
            }
        }
        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);
        // peek changes each lite in place to attach its combined task status. For every config
        // this costs two history reads plus one task lookup per task id that is present.
        return viewConfigDao.getAllLiteByCollection(user, subCustomers, collectionId).stream()
                .peek(viewConfigLite -> {
                    ViewConfigTaskStatus taskStatus = defineViewConfigTaskStatus(viewConfigLite);
                    viewConfigLite.setTaskStatus(taskStatus);
                })
                .collect(Collectors.toSet());
    }

    public Optional<ViewConfig> findConfigById(String jwtToken, JwtSecurityUser user, UUID id) {
        // A null id is rejected here, so callers that go through this method (rename, duplicate,
        // favorites) get ViewConfigNullIdException instead of a DAO error.
        if (id == null) {
            throw new ViewConfigNullIdException();
        }

        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);
        return viewConfigDao.findByUserAndId(user, subCustomers, id);
    }

    /*
    Looks up the config by id without user and customer checks
     */
    public Optional<ViewConfig> findConfigByIdWithoutSecurity(String jwtToken, JwtSecurityUser user, UUID id) {
        if (id == null) {
            throw new ViewConfigNullIdException();
        }

        return viewConfigDao.findByIdWithoutSecurity(id);
    }

    public boolean renameConfig(String jwtToken, JwtSecurityUser user, UUID id, String newName) {
        // Visibility and ownership are both checked before renaming. The rename itself is again
        // scoped by user and sub-customers, so the sub-customer set is fetched a second time after
        // the fetch inside findConfigById.
        ViewConfig config = findConfigById(jwtToken, user, id).orElseThrow(() -> new ViewConfigNotFoundException(id));
        if (!ViewConfig.checkUserOwnership(config, user)) {
            throw new TrendzViewException("You can rename only your config");
        }
        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);
        viewConfigDao.rename(newName, user, subCustomers, id);
        return true;
    }

    public ViewConfig saveConfig(String jwtToken, JwtSecurityUser user, ViewConfig viewConfig) {
        // The steps run in a fixed order: the target collection must exist and be owned, its
        // parent path is copied onto the config, a new config gets fresh ids, then come
        // validation, trimming of filter values, the save, and finally the job updates on the
        // saved config.
        if (viewConfig.getCollectionId() == null) {
            throw new TrendzViewException("The config must have collection id.");
        }
        UUID collectionId = viewConfig.getCollectionId();
        ViewCollection collection = viewCollectionService.findById(jwtToken, user, collectionId).orElseThrow(
                () -> new ViewCollectionNotFoundException(collectionId));
        if (!ViewCollection.checkUserOwnership(collection, user)) {
            throw new TrendzViewException("You can save your config only under own collections");
        }
        String path = viewCollectionService.getParentPathById(jwtToken, user, collectionId);
        viewConfig.setParentPath(path);

        // A null id marks a new config. Task ids carried in its settings are cleared so that
        // processCachingJob and processSavingCalculatedTelemetryJob take their create branch
        // rather than loading a task tied to another config.
        if (viewConfig.getId() == null) {
            //need to create new config
            viewConfig.setCreatedAt(System.currentTimeMillis());
            viewConfig.setId(TimeStampUUIDGenerator.generateId());
            if (viewConfig.getCacheSettings() != null) {
                viewConfig.getCacheSettings().setTaskId(null);
            }
            if (viewConfig.getSavingCalculatedTelemetrySettings() != null) {
                viewConfig.getSavingCalculatedTelemetrySettings().setTaskId(null);
            }

            // Every field gets a fresh id, and oldIdMap records old to new so runtime filters that
            // point at fields can be redirected. For example, a filter on field A moves to A's new
            // id, while a filter whose field id is not in the map keeps its id unchanged.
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
        // updatedAt is stamped on every save, new or existing. createdAt is only set for new
        // configs, so an update keeps whatever createdAt the incoming object carries.
        viewConfig.setUpdatedAt(System.currentTimeMillis());

        // Validation runs only when telemetry saving is enabled. It runs before anything is
        // written, so a rejected config leaves the store untouched.
        validateViewConfigSave(user, viewConfig);

        // Each runtime filter's options and selection are cut to at most 200 entries before
        // storing. Because the result is a set collected from a stream, the entries kept follow
        // the source set's iteration order. For example, 350 options become 200, and 120 options
        // stay 120.
        for (RuntimeFilterField filter : viewConfig.getRuntimeFilters()) {
            if (filter.getOptions() != null) {
                filter.setOptions(filter.getOptions().stream().limit(200).collect(Collectors.toSet()));
            }
            if (filter.getSelection() != null) {
                filter.setSelection(filter.getSelection().stream().limit(200).collect(Collectors.toSet()));
            }
        }
        ViewConfig savedConfig = viewConfigDao.save(user, viewConfig);

        // Both job steps receive the saved instance and may save it again to record a newly
        // created task id. The cache step runs first.
        processCachingJob(user, savedConfig);
        processSavingCalculatedTelemetryJob(user, savedConfig);
        return savedConfig;
    }

    public ViewConfigLite duplicateConfig(String jwtToken, JwtSecurityUser user, UUID id, String newName) {
        // Only an owned config can be duplicated. The copy is stored directly through the DAO,
        // without saveConfig's job processing. The returned lite is built with null task ids,
        // NO_TASKS status and favorite false rather than read back from storage.
        ViewConfig config = findConfigById(jwtToken, user, id).orElseThrow(() -> new ViewConfigNotFoundException(id));
        if (!ViewConfig.checkUserOwnership(config, user)) {
            throw new TrendzViewException("You can duplicate only your config");
        }
        ViewConfig duplicated = duplicate(config, newName, user);
        ViewConfig savedDuplicate = viewConfigDao.save(user, duplicated);
        return ViewConfigLite.builder()
                .id(savedDuplicate.getId())
                .tenantId(savedDuplicate.getTenantId())
                .customerId(savedDuplicate.getCustomerId())
                .collectionId(savedDuplicate.getCollectionId())
                .name(savedDuplicate.getName())
                .viewType(savedDuplicate.getViewType())
                .createdAt(savedDuplicate.getCreatedAt())
                .updatedAt(savedDuplicate.getUpdatedAt())
                .cacheTaskId(null)
                .saveTaskId(null)
                .taskStatus(ViewConfigTaskStatus.NO_TASKS)
                .favorite(false)
                .build();
    }

    public boolean moveConfig(String jwtToken, JwtSecurityUser user, UUID configId, UUID parentCollectionId) {
        // A single id is wrapped in a one-element set so the set path's checks apply. Set.of would
        // itself throw on a null element, so the explicit check gives the domain exception
        // instead.
        if (configId == null) {
            throw new ViewConfigNullIdException();
        }
        return moveConfigSet(jwtToken, user, Set.of(configId), parentCollectionId);
    }

    public boolean moveConfigSet(String jwtToken, JwtSecurityUser user, Set<UUID> configIdSet, UUID parentCollectionId) {
        // An empty set is a no-op that returns true without any lookups, even when the target
        // collection id does not resolve.
        if (configIdSet.isEmpty()) {
            return true;
        }

        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);
        Set<ViewConfigLite> foundViewConfigs = viewConfigDao.getAllLiteByIdSet(user, subCustomers, configIdSet);

        // Ownership is checked on the found configs before missing ids are reported. A request
        // mixing a foreign config and a missing id therefore fails with the ownership message.
        foundViewConfigs.forEach(viewConfigLite -> {
            if (!ViewConfig.checkUserOwnership(viewConfigLite, user)) {
                throw new TrendzViewException("You can move only your config");
            }
        });
        Set<UUID> foundIdSet = foundViewConfigs.stream().map(ViewConfigLite::getId).collect(Collectors.toSet());
        // If any requested id was not returned by the scoped lookup, the first id of the set
        // difference is reported. For example, requesting {a, b, c} and finding {a, c} throws
        // not-found for b.
        if (!configIdSet.equals(foundIdSet)) {
            Sets.SetView<UUID> difference = Sets.difference(configIdSet, foundIdSet);
            throw new ViewConfigNotFoundException(difference.iterator().next());
        }

        ViewCollection newParent = viewCollectionService.findById(jwtToken, user, parentCollectionId).orElseThrow(() -> new ViewCollectionNotFoundException(parentCollectionId));
        if (!ViewCollection.checkUserOwnership(newParent, user)) {
            throw new TrendzViewException("User can move elements only to own collection.");
        }
        // The move is rejected only when every config already sits in the target. If at least one
        // is elsewhere, the whole set is moved, including configs already in that collection.
        boolean atLeastOneToAnotherDirectory = foundViewConfigs.stream().anyMatch(collection -> !collection.getCollectionId().equals(parentCollectionId));
        if (!atLeastOneToAnotherDirectory) {
            throw new TrendzViewException("User trying to move element to the same collection.");
        }
        // The parent path is looked up before the move. After the move, the DAO update keyed by
        // the target collection id writes that path to the configs under the collection, which now
        // include the moved ones.
        String parentPath = viewCollectionService.getParentPathById(jwtToken, user, parentCollectionId);

        viewConfigDao.moveByIdSetAndParent(user, subCustomers, configIdSet, parentCollectionId);
        viewConfigDao.setParentPathByParentId(user, subCustomers, parentCollectionId, parentPath);
        return true;
    }

    public boolean deleteConfig(String jwtToken, JwtSecurityUser user, UUID configId) {
        if (configId == null) {
            throw new ViewConfigNullIdException();
        }
        return deleteConfigSet(jwtToken, user, Set.of(configId));
    }

    public boolean deleteConfigSet(String jwtToken, JwtSecurityUser user, Set<UUID> idSet) {
        if (idSet.isEmpty()) {
            return true;
        }

        Set<UUID> subCustomers = relationService.getAllSubCustomerIds(user, jwtToken);
        Set<ViewConfigLite> foundViewConfigs = viewConfigDao.getAllLiteByIdSet(user, subCustomers, idSet);

        // Checks run in the same order as in moveConfigSet: ownership first, then every requested
        // id must have been found.
        foundViewConfigs.forEach(viewConfigLite -> {
            if (!ViewConfig.checkUserOwnership(viewConfigLite, user)) {
                throw new TrendzViewException("You can delete only your config");
            }
        });

        Set<UUID> foundIdSet = foundViewConfigs.stream().map(ViewConfigLite::getId).collect(Collectors.toSet());
        if (!idSet.equals(foundIdSet)) {
            Sets.SetView<UUID> difference = Sets.difference(idSet, foundIdSet);
            throw new ViewConfigNotFoundException(difference.iterator().next());
        }

        // Scheduled tasks referenced by each config are deleted before the config rows, and each
        // task id is deleted only when present, so a config's cache and saving tasks are removed
        // along with it.
        foundViewConfigs.forEach(viewConfigLite -> {
            UUID cacheTaskId = viewConfigLite.getCacheTaskId();
            UUID saveTaskId = viewConfigLite.getSaveTaskId();
            if (cacheTaskId != null) {
                scheduledTaskService.deleteTask(cacheTaskId);
            }
            if (saveTaskId != null) {
                scheduledTaskService.deleteTask(saveTaskId);
            }
        });

        viewConfigDao.deleteByIdSet(user, subCustomers, idSet);
        return true;
    }

    private void validateViewConfigSave(JwtSecurityUser user, ViewConfig viewConfig) {
        SavingCalculatedTelemetrySettings settings = viewConfig.getSavingCalculatedTelemetrySettings();
        // Without saving settings there is nothing to validate. With settings present, validation
        // is delegated only when saving is enabled.
        if (settings == null) {
            return;
        }
        if (settings.isEnable()) {
            savingCalculatedTelemetryService.validateViewConfig(user, viewConfig);
        }
    }

    private void processSavingCalculatedTelemetryJob(JwtSecurityUser user, ViewConfig viewConfig) {
        // With no task id yet, an enabled setting creates a task holding one TbDataSavingJob, then
        // stores the config again to keep the new task id; a disabled setting creates nothing.
        // With a task id, the existing task is loaded and reconfigured whether or not saving is
        // enabled, and its enabled flag follows the setting.
        SavingCalculatedTelemetrySettings settings = viewConfig.getSavingCalculatedTelemetrySettings();
        if (settings == null) {
            return;
        }
        // The date picker start timestamp is read before branching, so whenever saving settings
        // exist the config must carry a date picker config. That timestamp becomes the job's last
        // execution time on creation and again on every update.
        long firstExecutionTime = viewConfig.getDatePickerConfig().getStartTs();
        if (settings.getTaskId() == null) {
            if (settings.isEnable()) {
                TbDataSavingJob job = TbDataSavingJob.builder()
                        .id(TimeStampUUIDGenerator.generateId())
                        .viewConfigId(viewConfig.getId())
                        .lastExecutionTime(firstExecutionTime)
                        .build();
                SchedulingConfig schedulingConfig = generateSchedulingConfig(settings.getExecutionTimeUnit(), settings.getExecutionTimeUnitCount());
                ScheduledTask newTask = scheduledTaskService.createTask(user, schedulingConfig, Lists.<ScheduledJob>newArrayList(job), true);
                viewConfig.getSavingCalculatedTelemetrySettings().setTaskId(newTask.getId());
                viewConfigDao.save(user, viewConfig);
            }
        } else {
            ScheduledTask loadedTask = scheduledTaskService.getTaskById(settings.getTaskId());
            // The loaded task is expected to hold a TbDataSavingJob as its first job. The cast and
            // the config id comparison stop a task id that belongs to another config from being
            // reconfigured.
            TbDataSavingJob job = (TbDataSavingJob) loadedTask.getScheduledJobCollection().getScheduledJobs().iterator().next();
            if (!job.getViewConfigId().equals(viewConfig.getId())) {
                throw new TrendzInternalException("The given tb data saving job has relation to another view config");
            }

            job.setLastExecutionTime(firstExecutionTime);
            loadedTask.setEnabled(settings.isEnable());
            SchedulingConfig schedulingConfig = generateSchedulingConfig(settings.getExecutionTimeUnit(), settings.getExecutionTimeUnitCount());
            loadedTask.setSchedulingConfig(schedulingConfig);
            // The task's user is set to the caller on every update, so the task records the user
            // who last saved the config.
            loadedTask.setUser(user);
            scheduledTaskService.updateTask(loadedTask);
        }
    }

    private void processCachingJob(JwtSecurityUser user, ViewConfig viewConfig) {
        CacheSettings cacheSettings = viewConfig.getCacheSettings();
        // Caching is skipped entirely when there are no cache settings or no refresh time unit.
        // Unlike the saving job, the date picker start is read only when a new task is created.
        if (cacheSettings == null || cacheSettings.getRefreshFrequencyTimeUnit() == null) {
            return;
        }
        // An existing task is kept and reconfigured even when auto refresh is turned off; only its
        // enabled flag is switched. A new task is created only when auto refresh is on.
        if (cacheSettings.getTaskId() != null) {
            ScheduledTask loadedTask = scheduledTaskService.getTaskById(cacheSettings.getTaskId());

            CacheRefreshJob job = (CacheRefreshJob) loadedTask.getScheduledJobCollection().getScheduledJobs().iterator().next();
            if (!job.getViewConfigId().equals(viewConfig.getId())) {
                throw new TrendzInternalException("The given cache job has relation to another view config");
            }

            SchedulingConfig schedulingConfig = generateSchedulingConfigForCache(cacheSettings);
            loadedTask.setEnabled(cacheSettings.isAutoRefreshCache());
            loadedTask.setSchedulingConfig(schedulingConfig);
            loadedTask.setUser(user);
            scheduledTaskService.updateTask(loadedTask);
        } else {
            if (cacheSettings.isAutoRefreshCache()) {
                long firstRefreshTime = viewConfig.getDatePickerConfig().getStartTs();

                CacheRefreshJob job = CacheRefreshJob.builder()
                        .id(TimeStampUUIDGenerator.generateId())
                        .viewConfigId(viewConfig.getId())
                        .lastRefreshTime(firstRefreshTime)
                        .build();
                SchedulingConfig schedulingConfig = generateSchedulingConfigForCache(cacheSettings);
                ScheduledTask newTask = scheduledTaskService.createTask(user, schedulingConfig, Lists.<ScheduledJob>newArrayList(job), true);
                // The new task id is written into the settings and the config is saved a second
                // time, so later saves find the task and update it instead of creating another.
                viewConfig.getCacheSettings().setTaskId(newTask.getId());
                viewConfigDao.save(user, viewConfig);
            }
        }
    }

    /**
     * Cache schedules are delegated to ScheduledTaskService.makeSchedulingConfig with the refresh
     * count and unit, while the saving job uses generateSchedulingConfig below.
     */
    private SchedulingConfig generateSchedulingConfigForCache(CacheSettings cacheSettings) {
        int unitCount = cacheSettings.getRefreshFrequencyTimeUnitCount();
        DateAggregationUnit timeUnit = cacheSettings.getRefreshFrequencyTimeUnit();
        return ScheduledTaskService.makeSchedulingConfig(unitCount, timeUnit);
    }

    /**
     * Converts a unit and count into a fixed regular delay with zero initial delay. Calendar units
     * are approximated in days: a week is 7, a month 30, a quarter 90 and a year 365. For example,
     * MONTH with count 2 gives 60 days, and QUARTER with count 1 gives 90 days. Multiplying by a
     * long literal widens the int count first, so the product is computed as a long.
     */
    private SchedulingConfig generateSchedulingConfig(DateAggregationUnit unit, int unitCount) {
        SchedulingConfig.SchedulingConfigBuilder builder = SchedulingConfig.builder().initialDelay(0L);
        // A null unit throws NullPointerException at the switch. A unit outside the listed cases
        // throws TrendzInternalException.
        switch (unit) {
            case MINUTE: {
                return builder.regularDelay(unitCount).delayTimeUnit(TimeUnit.MINUTES).build();
            }
            case HOUR: {
                return builder.regularDelay(unitCount).delayTimeUnit(TimeUnit.HOURS).build();
            }
            case DAY: {
                return builder.regularDelay(unitCount).delayTimeUnit(TimeUnit.DAYS).build();
            }
            case WEEK: {
                return builder.regularDelay(unitCount * 7L).delayTimeUnit(TimeUnit.DAYS).build();
            }
            case MONTH: {
                return builder.regularDelay(unitCount * 30L).delayTimeUnit(TimeUnit.DAYS).build();
            }
            case QUARTER: {
                return builder.regularDelay(unitCount * 30L * 3).delayTimeUnit(TimeUnit.DAYS).build();
            }
            case YEAR: {
                return builder.regularDelay(unitCount * 365L).delayTimeUnit(TimeUnit.DAYS).build();
            }
            default: {
                throw new TrendzInternalException("Unit not supported : " + unit);
            }
        }
    }

    /**
     * Builds the copy through the copy constructor, then gives it the new name and the caller's
     * tenant and customer. Each field on the x axis, y axis, series and hidden fields gets a fresh
     * id, and the old-to-new map lets the runtime filters point at the renamed fields.
     */
    private ViewConfig duplicate(ViewConfig config, String newName, JwtSecurityUser user) {
        ViewConfig duplicated = new ViewConfig(config);
        duplicated.setName(newName);
        duplicated.setTenantId(user.getTenantId());
        duplicated.setCustomerId(user.getCustomerId());

        Map<UUID, UUID> oldToNewMap = new HashMap<>();

        duplicated.getxAxis().forEach(viewField -> {
            UUID uuid = TimeStampUUIDGenerator.generateId();
            oldToNewMap.put(viewField.getId(), uuid);
            viewField.setId(uuid);
        });
        duplicated.getyAxis().forEach(viewField -> {
            UUID uuid = TimeStampUUIDGenerator.generateId();
            oldToNewMap.put(viewField.getId(), uuid);
            viewField.setId(uuid);
        });
        duplicated.getSeries().forEach(viewField -> {
            UUID uuid = TimeStampUUIDGenerator.generateId();
            oldToNewMap.put(viewField.getId(), uuid);
            viewField.setId(uuid);
        });
        duplicated.getHiddenFields().forEach(viewField -> {
            UUID uuid = TimeStampUUIDGenerator.generateId();
            oldToNewMap.put(viewField.getId(), uuid);
            viewField.setId(uuid);
        });
        duplicated.getRuntimeFilters().forEach(filterField -> {
            UUID newId = oldToNewMap.get(filterField.getViewFieldId());
            filterField.setViewFieldId(newId);
        });
        return duplicated;
    }

    /**
     * Combines the cache task status and the saving task status into the single value shown when
     * listing a collection.
     */
    private ViewConfigTaskStatus defineViewConfigTaskStatus(ViewConfigLite viewConfigLite) {
        ViewConfigTaskStatus cacheStatus = defineTaskStatus(viewConfigLite.getCacheTaskId());
        ViewConfigTaskStatus saveStatus = defineTaskStatus(viewConfigLite.getSaveTaskId());

        ViewConfigTaskStatus status = uniteStatuses(cacheStatus, saveStatus);
        return status;
    }

    /**
     * Picks the more significant of the two statuses by a fixed priority: RUNNING, FAILED,
     * SUCCESS, INITIALIZED, then NO_TASKS. For example, cache SUCCESS with save FAILED yields
     * FAILED, and NO_TASKS with INITIALIZED yields INITIALIZED.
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
        }
        return ViewConfigTaskStatus.NO_TASKS;
    }

    /**
     * Serves both the cache task id and the saving task id, whatever the parameter name says. With
     * a null id, taskStatus is empty and the result stays NO_TASKS.
     */
    private ViewConfigTaskStatus defineTaskStatus(UUID cacheTaskId) {
        Optional<ScheduledTaskStatus> taskStatus =  Optional.ofNullable(cacheTaskId)
                .map(id -> scheduledTaskService.getTaskById(id))
                .map(ScheduledTask::getStatus);

        // The comparator is reversed, so min returns the record with the largest timestamp, which
        // is the newest one. For example, records at 100 and 250 yield the one at 250.
        Optional<ScheduledTaskHistoryRecord> taskLastRecord = scheduledTaskHistoryRecordService.getHistoryRecordsForScheduledTask(cacheTaskId)
                .stream()
                .min((o1, o2) -> Long.compare(o2.getRecordTimestamp(), o1.getRecordTimestamp()));

        ViewConfigTaskStatus resultStatus = ViewConfigTaskStatus.NO_TASKS;

        // A BUSY task reports RUNNING whatever its history. Otherwise the newest record decides:
        // SUCCESSFUL gives SUCCESS, FAILED gives FAILED, any other record status gives RUNNING,
        // and no record at all gives INITIALIZED.
        if (taskStatus.isPresent()) {
            if (taskStatus.get().equals(ScheduledTaskStatus.BUSY)) {
                resultStatus = ViewConfigTaskStatus.RUNNING;              //task is working at the moment
            } else {
                if (taskLastRecord.isPresent()) {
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
        }
        return resultStatus;
    }
}
