/*
 * Moves a tenant's view collections, view configs and business entities out as one MigrationData
 * bundle and loads such a bundle back in. Import resets the scheduling fields of each config, then
 * saves business entities, then collections with parents before children, then only those configs
 * whose ids are not already present, and finally refreshes the tenant's initialization status.
 * Both directions log counts. The result of an import holds what was saved rather than everything
 * supplied.
 */
package org.evriren.trendz.service.migration;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.migration.MigrationData;
import org.evriren.trendz.domain.definition.view.config.CacheSettings;
import org.evriren.trendz.domain.definition.view.config.SavingCalculatedTelemetrySettings;
import org.evriren.trendz.domain.definition.view.config.ViewCollection;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.ViewCollectionService;
import org.evriren.trendz.service.ViewConfigService;
import org.evriren.trendz.service.definition.BusinessEntityService;
import org.evriren.trendz.service.definition.InitializationService;

@Service
public class MigrationService {
    private static final Logger log = LoggerFactory.getLogger(MigrationService.class);

    @Autowired
    private ViewCollectionService viewCollectionService;
    @Autowired
    private ViewConfigService viewConfigService;
    @Autowired
    private BusinessEntityService businessEntityService;
    @Autowired
    private InitializationService initializationService;

    /**
     * Collections and configs are fetched with the caller's token and user, while business
     * entities are fetched by the user's tenant. The first two are copied into new lists before
     * being bundled.
     */
    public MigrationData exportMigrationData(String xAuthToken, JwtSecurityUser user) {
        List<ViewCollection> exportedViewCollections = new ArrayList<>(viewCollectionService.getAllCollections(xAuthToken, user));
        List<ViewConfig> exportedViewConfigs = new ArrayList<>(viewConfigService.getAllConfigs(xAuthToken, user));
        List<BusinessEntity> exportedBusinessEntities = businessEntityService.getAllEntities(user.getTenant());
        log.info("Export action was done: {} view collections, {} view configs, {} business entities were exported.",
                exportedViewCollections.size(), exportedViewConfigs.size(), exportedBusinessEntities.size());
        return new MigrationData(exportedViewCollections, exportedViewConfigs, exportedBusinessEntities);
    }

    /**
     * Changes the supplied configs in place before saving them, so the caller's importData object
     * is modified too.
     */
    public MigrationData importMigrationData(MigrationData importData, String xAuthToken, JwtSecurityUser user) {
        List<ViewCollection> importedViewCollections = importData.getViewCollections();
        List<ViewConfig> importedViewConfigs = importData.getViewConfigs();
        List<BusinessEntity> importedBusinessEntities = importData.getBusinessEntities();

        // A missing settings object is replaced with defaults. An existing one has auto refresh or
        // telemetry saving switched off and its task id cleared, so an imported config carries no
        // task id until it is enabled again.
        importedViewConfigs.forEach(viewConfig -> {
            if (viewConfig.getCacheSettings() == null) viewConfig.setCacheSettings(CacheSettings.getDefaultSettings());
            else {
                viewConfig.getCacheSettings().setAutoRefreshCache(false);
                viewConfig.getCacheSettings().setTaskId(null);
            }
            if (viewConfig.getSavingCalculatedTelemetrySettings() == null) viewConfig.setSavingCalculatedTelemetrySettings(SavingCalculatedTelemetrySettings.getDefaultSettings());
            else {
                viewConfig.getSavingCalculatedTelemetrySettings().setEnable(false);
                viewConfig.getSavingCalculatedTelemetrySettings().setTaskId(null);
            }
        });

        // Every business entity is saved without any check for existing ids, so
        // savedBusinessEntities always has as many items as the input list.
        List<BusinessEntity> savedBusinessEntities = importedBusinessEntities.stream()
                .map(businessEntity -> businessEntityService.save(user.getTenant(), businessEntity))
                .collect(Collectors.toList());

        List<ViewCollection> savedViewCollections = saveCollectionRecursively(importedViewCollections, xAuthToken, user);

        // Config ids are read once, after collections are saved. Configs already present are
        // skipped rather than overwritten. Two imported configs with the same new id are both
        // passed to saveConfig, because the set is not updated as configs are saved.
        Set<UUID> currentViewConfigIds = viewConfigService.getAllConfigs(xAuthToken, user).stream()
                .map(ViewConfig::getId)
                .collect(Collectors.toSet());

        // The saving happens in peek, which runs because collect is terminal. The list holds the
        // imported config objects, not the values returned by saveConfig.
        List<ViewConfig> savedViewConfigs = importedViewConfigs.stream()
                .filter(viewConfig -> !currentViewConfigIds.contains(viewConfig.getId()))
                .peek(viewConfig -> viewConfigService.saveConfig(xAuthToken, user, viewConfig))
                .collect(Collectors.toList());


        log.info("Import action was done: {} view collections, {} view configs, {} business entities were provided; {} view configs, {} business entities were imported.",
                savedViewCollections.size(), importedViewConfigs.size(), importedBusinessEntities.size(),
                savedViewConfigs.size(), savedBusinessEntities.size());
        // Runs after every save, so the status refresh sees the imported data.
        initializationService.refreshInitStatus(user.getTenant());

        return new MigrationData(savedViewCollections, savedViewConfigs, savedBusinessEntities);
    }

    /**
     * Saves collections iteratively so that each parent is saved before its children.
     * Collectors.toMap throws IllegalStateException if two imported collections share an id. The
     * flag map records which ids have already been saved.
     */
    private List<ViewCollection> saveCollectionRecursively(List<ViewCollection> importedViewCollections,
                                                           String xAuthToken, JwtSecurityUser user) {
        Map<UUID, ViewCollection> idToCollectionMap = importedViewCollections.stream()
                .collect(Collectors.toMap(ViewCollection::getId, i -> i));
        Map<UUID, Boolean> collectionIdToFlagMap = importedViewCollections.stream()
                .collect(Collectors.toMap(ViewCollection::getId, i -> false));
        // we should save children after parents!
        List<ViewCollection> savedViewCollections = new ArrayList<>();
        for (ViewCollection viewCollection : importedViewCollections) {
            // Skips a collection that was already saved as an ancestor of an earlier one.
            if (collectionIdToFlagMap.get(viewCollection.getId())) continue;
            Deque<ViewCollection> collectionQueue = new LinkedList<>();
            ViewCollection current = viewCollection;
            // Walks up the parent chain, queuing unsaved collections. The walk stops at a
            // collection with no parent, at a parent id that is not among the imported
            // collections, or at an ancestor already saved. For a chain C, then B, then A,
            // starting from C queues C, B, A.
            while (current != null && !collectionIdToFlagMap.get(current.getId())) {
                collectionQueue.add(current);
                current = idToCollectionMap.get(current.getParentId());
            }
            // pollLast takes from the tail, so the chain above is saved in the order A, B, C.
            while (!collectionQueue.isEmpty()) {
                current = collectionQueue.pollLast();
                ViewCollection saved = viewCollectionService.saveCollection(xAuthToken, user, current);
                savedViewCollections.add(saved);
                collectionIdToFlagMap.put(saved.getId(), true);
            }
        }
        return savedViewCollections;
    }
}
