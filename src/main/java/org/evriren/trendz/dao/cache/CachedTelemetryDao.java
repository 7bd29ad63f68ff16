/*
 * Reads, writes and deletes cached telemetry, which is stored as header rows plus point rows
 * linked by header id. A lookup first picks the compatible headers, then fetches the points of all
 * of them in one native query and attaches them by header id. A save writes the header first so
 * that its id can stamp each point. A tenant delete gathers header ids before removing points. The
 * find, save and remove methods are transactional and log elapsed milliseconds at debug level.
 */
package org.evriren.trendz.dao.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.cache.CachedTelemetry;
import org.evriren.trendz.domain.cache.CachedTelemetryPoint;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.service.definition.BusinessEntityService;

@Service
public class CachedTelemetryDao {
    private static final Logger log = LoggerFactory.getLogger(CachedTelemetryDao.class);

    @Autowired
    private BusinessEntityService businessEntityService;
    @Autowired
    private CachedTelemetryRepository cachedTelemetryRepository;
    @Autowired
    private CachedTelemetryPointRepository cachedTelemetryPointRepository;
    @Autowired
    private CachedTelemetryPointNativeRepository cachedTelemetryPointNativeRepository;

    /**
     * Points are loaded only when at least one header matched, so no query runs with an empty id
     * set. Each returned telemetry carries a points list, which is empty when no point rows were
     * found.
     */
    @Transactional
    public List<CachedTelemetry> findAllCompatibleCachedTelemetries(Set<UUID> itemIds,
                                                                    long startTs,
                                                                    long endTs,
                                                                    FieldAggregation fieldAggregation,
                                                                    DateAggregationType equalDateAggregationType,
                                                                    UUID businessEntityFieldId,
                                                                    String function) {
        long logStartTs = System.currentTimeMillis();
        List<CachedTelemetryDto> loadedCacheTelemetryDtos =
                loadCompatibleTelemetryHeaders(itemIds, startTs, endTs, fieldAggregation,
                        equalDateAggregationType, businessEntityFieldId, function);
        List<CachedTelemetry> loadedCacheTelemetries =
                loadedCacheTelemetryDtos.stream()
                        .map(CachedTelemetryDto::toData)
                        .collect(Collectors.toList());
        long logHeadersLoadedTs = System.currentTimeMillis();
        if (!loadedCacheTelemetries.isEmpty()) {
            loadCompatibleTelemetryPoints(loadedCacheTelemetries);
        }
        long logEndTs = System.currentTimeMillis();
        // The guard skips the point-summing stream when debug logging is off.
        if (log.isDebugEnabled()) {
            long telemetryCount = loadedCacheTelemetries.size();
            long telemetryPointCount = loadedCacheTelemetries.stream()
                    .map(CachedTelemetry::getPoints)
                    .mapToLong(List::size)
                    .sum();
            log.debug("CachedTelemetryDao: find compatible caches, loading headers time = {} ms, loading points time = {} ms, count = {}, pointsCount = {}",
                    logHeadersLoadedTs - logStartTs, logEndTs - logHeadersLoadedTs, telemetryCount, telemetryPointCount);
        }
        return loadedCacheTelemetries;
    }

    /**
     * Deleting the superseded caches and saving the merged one happen in a single transaction. If
     * the save throws, the deletions are rolled back with it.
     */
    @Transactional
    public UUID saveAndMergeCaches(CachedTelemetry cachedTelemetry,
                                   List<CachedTelemetry> cachedTelemetryList) {
        long logStartTs = System.currentTimeMillis();
        removeCachedTelemetryList(cachedTelemetryList);
        UUID uuid = saveCachedTelemetry(cachedTelemetry);
        long logEndTs = System.currentTimeMillis();
        log.debug("CachedTelemetryDao: save and merge caches, time = {} ms", logEndTs - logStartTs);
        return uuid;
    }

    /**
     * Saves the header, then saves its points under the id returned by that save. The id is then
     * written back onto the passed-in CachedTelemetry so the caller sees the stored id.
     */
    @Transactional
    public UUID saveCachedTelemetry(CachedTelemetry cachedTelemetry) {
        long logStartTs = System.currentTimeMillis();
        CachedTelemetryDto savedCache = updateTelemetryHeader(cachedTelemetry);
        saveNewPointsAssignedToHeader(savedCache.getId(), savedCache.getFieldType(), cachedTelemetry.getPoints());
        long logEndTs = System.currentTimeMillis();
        log.debug("CachedTelemetryDao: save cache, time = {} ms, pointCount = {}", logEndTs - logStartTs, cachedTelemetry.getPoints().size());
        cachedTelemetry.setId(savedCache.getId());
        return savedCache.getId();
    }

    @Transactional
    public void removeAllByTenantId(TenantId tenantId) {
        long logStartTs = System.currentTimeMillis();
        // Ids are read before the headers are deleted because points are deleted by header id, not
        // by tenant.
        Set<UUID> cachedTelemetryIds = cachedTelemetryRepository.findIdsByTenantId(tenantId.getId());
        cachedTelemetryRepository.deleteByTenantId(tenantId.getId());
        if (!cachedTelemetryIds.isEmpty()) {
            // Each delete call gets at most 10000 ids. For example, 25000 ids give three calls of
            // 10000, 10000 and 5000.
            for (List<UUID> partition : Lists.partition(Lists.newArrayList(cachedTelemetryIds), 10000)) {
                cachedTelemetryPointRepository.deleteAllByCachedTelemetryIds(Sets.newHashSet(partition));
            }
        }
        long logEndTs = System.currentTimeMillis();
        log.debug("CachedTelemetryDao: removing all caches by tenant id, time = {} ms", logEndTs - logStartTs);
    }

    @Transactional
    public void removeAllCache() {
        long logStartTs = System.currentTimeMillis();
        // Clears every point row and then every header row, both in one transaction.
        cachedTelemetryPointRepository.deleteAll();
        cachedTelemetryRepository.deleteAll();
        long logEndTs = System.currentTimeMillis();
        log.debug("CachedTelemetryDao: removing all caches, time = {} ms", logEndTs - logStartTs);
    }

    /**
     * The count methods, unlike the other public methods here, carry no transaction annotation.
     */
    public long computeCacheTelemetryCount() {
        return cachedTelemetryRepository.computeCacheTelemetryCount();
    }

    public long computePointCount() {
        return cachedTelemetryPointRepository.computePointCount();
    }

    private List<CachedTelemetryDto> loadCompatibleTelemetryHeaders(Set<UUID> itemIds,
                                                                    long startTs,
                                                                    long endTs,
                                                                    FieldAggregation fieldAggregation,
                                                                    DateAggregationType equalDateAggregationType,
                                                                    UUID businessEntityFieldId,
                                                                    String function) {
        // A null function, or one whose text starts with null followed by a newline, is matched as
        // a single field by businessEntityFieldId. Any other function text is matched as a
        // calculated telemetry by that text, and the field id is ignored.
        if (function == null || function.startsWith("null\n")) {
            return cachedTelemetryRepository.findAllCompatibleBySingleTelemetry(itemIds, startTs, endTs,
                    fieldAggregation, equalDateAggregationType, businessEntityFieldId);
        } else {
            return cachedTelemetryRepository.findAllCompatibleByCalculatedTelemetry(itemIds, startTs, endTs,
                    fieldAggregation, equalDateAggregationType, function);
        }
    }

    private void loadCompatibleTelemetryPoints(List<CachedTelemetry> loadedCacheTelemetries) {
        Set<UUID> loadedCacheTelemetryIds =
                loadedCacheTelemetries
                        .stream()
                        .map(CachedTelemetry::getId)
                        .collect(Collectors.toSet());

        // One query fetches the points of all the headers, then groupingBy splits them by header
        // id.
        Map<UUID, List<CachedTelemetryPointDto>> telemetryIdToPoints =
                cachedTelemetryPointNativeRepository.findAllByCachedTelemetryIds(loadedCacheTelemetryIds)
                .stream()
                .collect(Collectors.groupingBy(CachedTelemetryPointDto::getCachedTelemetryId));

        for (CachedTelemetry telemetry : loadedCacheTelemetries) {
            // computeIfAbsent gives a header with no points an empty list instead of leaving its
            // points null.
            List<CachedTelemetryPoint> cachedTelemetryPoints =
                    telemetryIdToPoints.computeIfAbsent(telemetry.getId(), i -> new ArrayList<>())
                            .stream()
                            .map(CachedTelemetryPointDto::toData)
                            .collect(Collectors.toList());
            telemetry.setPoints(cachedTelemetryPoints);
        }
    }

    /**
     * Converts the cache to a DTO and saves it. The returned instance, not the input, holds the id
     * used for the points.
     */
    private CachedTelemetryDto updateTelemetryHeader(CachedTelemetry cachedTelemetry) {
        return cachedTelemetryRepository.save(CachedTelemetryDto.from(cachedTelemetry));
    }

    private void saveNewPointsAssignedToHeader(UUID cacheId, FieldType fieldType, List<CachedTelemetryPoint> pointSet) {
        // Collecting into a Set means points whose DTOs are equal are saved only once. An empty
        // set skips saveAll entirely.
        Set<CachedTelemetryPointDto> telemetryPointDtos = pointSet.stream()
                .map(point -> CachedTelemetryPointDto.from(point, cacheId, fieldType))
                .collect(Collectors.toSet());
        if (!telemetryPointDtos.isEmpty()) {
            cachedTelemetryPointRepository.saveAll(telemetryPointDtos);
        }
    }

    /**
     * An empty list returns early so no delete runs with an empty id set. Otherwise headers are
     * deleted before their points, both by the same id set.
     */
    private void removeCachedTelemetryList(List<CachedTelemetry> cachedTelemetryList) {
        if (cachedTelemetryList.isEmpty()) {
            return;
        }
        Set<UUID> cachedTelemetryIds = cachedTelemetryList.stream()
                .map(CachedTelemetry::getId)
                .collect(Collectors.toSet());
        cachedTelemetryRepository.deleteByIdSet(cachedTelemetryIds);
        if (!cachedTelemetryIds.isEmpty()) {
            cachedTelemetryPointRepository.deleteAllByCachedTelemetryIds(cachedTelemetryIds);
        }
    }
}
