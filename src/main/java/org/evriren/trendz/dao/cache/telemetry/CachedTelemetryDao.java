/*
 * Stores and reads cached telemetry, keeping each cache header and its points in separate
 * repositories linked by the header id. A read first finds the compatible headers, then loads all
 * of their points in one batched query and groups them back onto each header. A save writes the
 * header to get its id and then writes the points under that id. A merge deletes the old caches
 * before saving the new one, all in one transaction. Tenant-wide and global removal delete both
 * headers and points, and the find, save and remove operations log their elapsed time at debug
 * level.
 */
package org.evriren.trendz.dao.cache.telemetry;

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
    /**
     * Used for writing, deleting and counting points; reads of points go through the native
     * repository below.
     */
    @Autowired
    private CachedTelemetryPointRepository cachedTelemetryPointRepository;
    /**
     * Loads the points for many headers in a single call.
     */
    @Autowired
    private CachedTelemetryPointNativeRepository cachedTelemetryPointNativeRepository;


    /**
     * Matches headers either by field id or by function (see loadCompatibleTelemetryHeaders), then
     * attaches the points to each returned header in place.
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

        List<CachedTelemetryDto> loadedCacheTelemetryDtos = loadCompatibleTelemetryHeaders(itemIds, startTs,
                endTs, fieldAggregation, equalDateAggregationType, businessEntityFieldId, function);
        List<CachedTelemetry> loadedCacheTelemetries = loadedCacheTelemetryDtos.stream()
                .map(CachedTelemetryDto::toData).collect(Collectors.toList());

        long logHeadersLoadedTs = System.currentTimeMillis();

        // When no header matches, the empty list is returned without running the points query.
        if (!loadedCacheTelemetries.isEmpty()) {
            loadCompatibleTelemetryPoints(loadedCacheTelemetries);
        }

        long logEndTs = System.currentTimeMillis();

        // The point total walks every header's list, so it is computed only when debug logging is
        // on.
        if (log.isDebugEnabled()) {
            long telemetryCount = loadedCacheTelemetries.size();
            long telemetryPointCount = loadedCacheTelemetries.stream()
                    .map(CachedTelemetry::getPoints).mapToLong(List::size).sum();

            log.debug("CachedTelemetryDao: find compatible caches, " +
                            "loading headers time = {} ms, loading points time = {} ms, count = {}, pointsCount = {}",
                    (logHeadersLoadedTs - logStartTs), (logEndTs - logHeadersLoadedTs), telemetryCount, telemetryPointCount);
        }

        return loadedCacheTelemetries;
    }

    /**
     * The old caches are deleted before the new one is saved, both inside this transaction, so a
     * failure while saving also undoes the deletions. Returns the new header's id.
     */
    @Transactional
    public UUID saveAndMergeCaches(CachedTelemetry cachedTelemetry, List<CachedTelemetry> cachedTelemetryList) {
        long logStartTs = System.currentTimeMillis();
        removeCachedTelemetryList(cachedTelemetryList);

        UUID uuid = saveCachedTelemetry(cachedTelemetry);

        long logEndTs = System.currentTimeMillis();

        log.debug("CachedTelemetryDao: save and merge caches, time = {} ms", logEndTs - logStartTs);

        return uuid;
    }

    @Transactional
    public UUID saveCachedTelemetry(CachedTelemetry cachedTelemetry) {
        long logStartTs = System.currentTimeMillis();

        // The header must be saved first because the points need its generated id.
        CachedTelemetryDto savedCache = updateTelemetryHeader(cachedTelemetry);
        // The field type is taken from the saved header and copied into each point.
        saveNewPointsAssignedToHeader(savedCache.getId(), savedCache.getFieldType(), cachedTelemetry.getPoints());

        long logEndTs = System.currentTimeMillis();

        log.debug("CachedTelemetryDao: save cache, time = {} ms, pointCount = {}", logEndTs - logStartTs,
                cachedTelemetry.getPoints().size());

        // Writes the id back into the caller's object, so that object then refers to the stored
        // header.
        cachedTelemetry.setId(savedCache.getId());

        return savedCache.getId();
    }

    @Transactional
    public void removeAllByTenantId(TenantId tenantId) {
        long logStartTs = System.currentTimeMillis();

        // The ids are read before the delete because the points are removed by header id
        // afterwards.
        Set<UUID> cachedTelemetryIds = cachedTelemetryRepository.findIdsByTenantId(tenantId.getId());

        cachedTelemetryRepository.deleteByTenantId(tenantId.getId());

        if (!cachedTelemetryIds.isEmpty()) {
            // Point deletes are split so that each IN list holds at most 10,000 ids; for example,
            // 25,000 ids give deletes of 10,000, 10,000 and 5,000.
            for (List<UUID> partition : Lists.partition(Lists.newArrayList(cachedTelemetryIds), 10_000)) {
                cachedTelemetryPointRepository.deleteAllByCachedTelemetryIds(Sets.newHashSet(partition));
            }
        }

        long logEndTs = System.currentTimeMillis();

        log.debug("CachedTelemetryDao: removing all caches by tenant id, time = {} ms", logEndTs - logStartTs);
    }

    @Transactional
    public void removeAllCache() {
        long logStartTs = System.currentTimeMillis();

        // Points are deleted first, then headers.
        cachedTelemetryPointRepository.deleteAll();
        cachedTelemetryRepository.deleteAll();

        long logEndTs = System.currentTimeMillis();

        log.debug("CachedTelemetryDao: removing all caches, time = {} ms", logEndTs - logStartTs);
    }

    public long computeCacheTelemetryCount() {
        return cachedTelemetryRepository.computeCacheTelemetryCount();
    }

    public long computePointCount() {
        return cachedTelemetryPointRepository.computePointCount();
    }

    /**
     * Picks the query by function. A null function, or one starting with "null" and a newline,
     * means a plain field matched by businessEntityFieldId. Any other function is matched by its
     * text, and the field id is not used.
     */
    private List<CachedTelemetryDto> loadCompatibleTelemetryHeaders(Set<UUID> itemIds,
                                                                    long startTs,
                                                                    long endTs,
                                                                    FieldAggregation fieldAggregation,
                                                                    DateAggregationType equalDateAggregationType,
                                                                    UUID businessEntityFieldId,
                                                                    String function) {

        // For example, "null\nabc" is treated as not calculated, while "a+b" goes to the
        // calculated query.
        boolean isNotCalculated = function == null || function.startsWith("null\n");

        return isNotCalculated ?
                cachedTelemetryRepository.findAllCompatibleBySingleTelemetry(itemIds, startTs, endTs, fieldAggregation,
                        equalDateAggregationType, businessEntityFieldId) :
                cachedTelemetryRepository.findAllCompatibleByCalculatedTelemetry(itemIds, startTs, endTs, fieldAggregation,
                        equalDateAggregationType, function);
    }

    private void loadCompatibleTelemetryPoints(List<CachedTelemetry> loadedCacheTelemetries) {
        // All points of all loaded headers come back in one query and are grouped by header id.
        Set<UUID> loadedCacheTelemetryIds = loadedCacheTelemetries.stream().map(CachedTelemetry::getId).collect(Collectors.toSet());

            Map<UUID, List<CachedTelemetryPointDto>> telemetryIdToPoints =
                    cachedTelemetryPointNativeRepository.findAllByCachedTelemetryIds(loadedCacheTelemetryIds)
                            .stream()
                            .collect(Collectors.groupingBy(CachedTelemetryPointDto::getCachedTelemetryId));

            for (CachedTelemetry telemetry : loadedCacheTelemetries) {

                // A header with no points gets an empty list instead of null.
                List<CachedTelemetryPoint> cachedTelemetryPoints =
                        telemetryIdToPoints.computeIfAbsent(telemetry.getId(), i -> new ArrayList<>()).stream()
                                .map(CachedTelemetryPointDto::toData).collect(Collectors.toList());

                telemetry.setPoints(cachedTelemetryPoints);
            }
    }

    private CachedTelemetryDto updateTelemetryHeader(CachedTelemetry cachedTelemetry) {
        return cachedTelemetryRepository.save(CachedTelemetryDto.from(cachedTelemetry));
    }

    /**
     * Points are collected into a Set, so DTOs that compare equal are saved once; an empty list
     * saves nothing.
     */
    private void saveNewPointsAssignedToHeader(UUID cacheId, FieldType fieldType, List<CachedTelemetryPoint> pointSet) {
        Set<CachedTelemetryPointDto> telemetryPointDtos = pointSet.stream().map(point -> CachedTelemetryPointDto.from(point, cacheId, fieldType)).collect(Collectors.toSet());
        if (!telemetryPointDtos.isEmpty()) {
            cachedTelemetryPointRepository.saveAll(telemetryPointDtos);
        }
    }

    /**
     * An empty list returns early and deletes nothing; otherwise the headers are deleted by id,
     * then their points.
     */
    private void removeCachedTelemetryList(List<CachedTelemetry> cachedTelemetryList) {
        if (cachedTelemetryList.isEmpty()) {
            return;
        }

        Set<UUID> cachedTelemetryIds = cachedTelemetryList.stream().map(CachedTelemetry::getId).collect(Collectors.toSet());
        cachedTelemetryRepository.deleteByIdSet(cachedTelemetryIds);
        if (!cachedTelemetryIds.isEmpty()) {
            cachedTelemetryPointRepository.deleteAllByCachedTelemetryIds(cachedTelemetryIds);
        }
    }

}
