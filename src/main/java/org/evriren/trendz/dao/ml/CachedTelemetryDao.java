/*
 * Stores and reads cached telemetry, made of headers that describe an item, a time range and an
 * aggregation, plus point rows that point back to their header by id. A lookup loads the matching
 * headers first. It then fetches all their points in one batched query and attaches them to the
 * domain objects. A save writes the header before its points, so the id returned for the saved
 * header can be stamped on each point. List removal and full removal delete points before headers,
 * while tenant removal reads the ids, deletes the headers and then the points; every operation
 * logs its timing at debug level.
 */
package org.evriren.trendz.dao.ml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.dao.sql.CachedTelemetryDto;
import org.evriren.trendz.dao.sql.CachedTelemetryPointDto;
import org.evriren.trendz.domain.cache.CachedTelemetry;
import org.evriren.trendz.domain.cache.CachedTelemetryPoint;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.service.definition.BusinessEntityService;

/**
 * The class-level annotation puts every public method, when called through the Spring proxy, in
 * one transaction, so the save and the removals in saveOneAndRemoveList commit or roll back
 * together; calls between methods of this class join the caller's transaction.
 */
@Slf4j
@Service
@Transactional
public class CachedTelemetryDao {

    @Autowired
    private BusinessEntityService businessEntityService;
    @Autowired
    private CachedTelemetryRepository cachedTelemetryRepository;
    @Autowired
    private CachedTelemetryPointRepository cachedTelemetryPointRepository;

    public List<CachedTelemetry> findAllCompatibleCachedTelemetries(Set<UUID> itemIds,
                                                                    long startTs,
                                                                    long endTs,
                                                                    FieldAggregation fieldAggregation,
                                                                    DateAggregationType equalDateAggregationType,
                                                                    UUID businessEntityFieldId,
                                                                    String function) {
        // Three timestamps split the elapsed time into a header phase and a points phase for the
        // debug log below.
        long logStartTs = System.currentTimeMillis();
        // without cache points
        // TODO: startTs, endTs is it faster join query or loop with findAll query request?
        List<CachedTelemetryDto> loadedCacheTelemetryDtos =
                loadCompatibleTelemetryHeaders(itemIds, startTs, endTs, fieldAggregation, equalDateAggregationType, businessEntityFieldId, function);
        // The headers become domain objects without points here; loadCompatibleTelemetryPoints
        // later fills in these same instances.
        List<CachedTelemetry> loadedCacheTelemetries = loadedCacheTelemetryDtos.stream()
                .map(CachedTelemetryDto::toData)
                .collect(Collectors.toList());
        long logHeadersLoadedTs = System.currentTimeMillis();

        // With no headers there are no ids to look up, so the points query is not sent an empty
        // set.
        if (!loadedCacheTelemetries.isEmpty()) {
            loadCompatibleTelemetryPoints(loadedCacheTelemetries);
        }

        long logEndTs = System.currentTimeMillis();
        long telemetryCount = loadedCacheTelemetries.size();
        // Sums the point counts after attachment, e.g. two headers with 3 and 0 points log count =
        // 2, pointsCount = 3.
        long telemetryPointCount = loadedCacheTelemetries.stream()
                .map(CachedTelemetry::getPoints)
                .mapToLong(List::size)
                .sum();
        log.debug("CachedTelemetryDao: find compatible caches, " +
                        "loading headers time = {} ms, loading points time = {} ms, count = {}, pointsCount = {}",
                logHeadersLoadedTs - logStartTs, logEndTs - logHeadersLoadedTs, telemetryCount, telemetryPointCount);

        return loadedCacheTelemetries;
    }

    //TODO: async removing, does it need transactional?
    public void saveOneAndRemoveList(CachedTelemetry cachedTelemetry,
                                     List<CachedTelemetry> cachedTelemetryList) {
        // The save runs before the removal in the same transaction, so a save that throws stops
        // the call before any removal is issued.
        saveCachedTelemetry(cachedTelemetry);
        removeCachedTelemetriesList(cachedTelemetryList);
    }

    public void saveCachedTelemetry(CachedTelemetry cachedTelemetry) {
        long logStartTs = System.currentTimeMillis();
        CachedTelemetryDto savedCache =
                cachedTelemetryRepository.save(CachedTelemetryDto.from(cachedTelemetry));

        // The id of the saved header links each point to it; the points are gathered in a set, so
        // entries equal under the DTO's equals are written once.
        Set<CachedTelemetryPointDto> telemetryPointDtos = cachedTelemetry.getPoints().stream()
                .map(point ->
                        CachedTelemetryPointDto.from(point, savedCache.getId(), cachedTelemetry.getFieldType()))
                .collect(Collectors.toSet());
        // A header with no points is saved alone, with no empty batch write.
        if (!telemetryPointDtos.isEmpty()) {
            cachedTelemetryPointRepository.saveAll(telemetryPointDtos);
        }

        long logEndTs = System.currentTimeMillis();
        // pointCount is the size of the domain point list, which can be larger than the number of
        // rows written if the set merged equal entries.
        log.debug("CachedTelemetryDao: save cache, time = {} ms, pointCount = {}",
                logEndTs - logStartTs, cachedTelemetry.getPoints().size());
    }

    /**
     * Points go first, keyed by header id, then the headers themselves. An empty list skips the
     * points delete, whose coalesce guard is there to treat a missing id list as matching every
     * row.
     */
    public void removeCachedTelemetriesList(List<CachedTelemetry> cachedTelemetryList) {
        long logStartTs = System.currentTimeMillis();
        Set<UUID> cachedTelemetryIds = cachedTelemetryList.stream()
                .map(CachedTelemetry::getId)
                .collect(Collectors.toSet());
        if (!cachedTelemetryIds.isEmpty()) {
            cachedTelemetryPointRepository.deleteAllByCachedTelemetryIds(cachedTelemetryIds);
        }
        // Headers are deleted by turning each domain object back into its DTO; with an empty list
        // nothing is removed.
        cachedTelemetryRepository.deleteAll(cachedTelemetryList.stream()
                .map(CachedTelemetryDto::from)
                .collect(Collectors.toSet()));
        long logEndTs = System.currentTimeMillis();
        // pointCount comes from the points held on the objects passed in, not from the rows the
        // delete removed.
        log.debug("CachedTelemetryDao: remove cache list, time = {} ms, count = {}, pointCount = {}",
                logEndTs - logStartTs, cachedTelemetryList.size(),
                cachedTelemetryList.stream().map(CachedTelemetry::getPoints).mapToLong(List::size).sum());
    }

    public void removeAllByTenantId(TenantId tenantId) {
        long logStartTs = System.currentTimeMillis();
        // Ids must be read before the headers are deleted, because the points delete needs them
        // afterwards. A tenant with no caches yields an empty set, and the points delete is then
        // skipped.
        Set<UUID> cachedTelemetryIds = cachedTelemetryRepository.findIdsByTenantId(tenantId.getId());
        // Bulk delete of the tenant's headers; the point rows go next, using the ids read above.
        cachedTelemetryRepository.deleteByTenantId(tenantId.getId());
        if (!cachedTelemetryIds.isEmpty()) {
            cachedTelemetryPointRepository.deleteAllByCachedTelemetryIds(cachedTelemetryIds);
        }
        long logEndTs = System.currentTimeMillis();
        log.debug("CachedTelemetryDao: removing all caches by tenant id, time = {} ms", logEndTs - logStartTs);
    }

    public void removeAllCache() {
        long logStartTs = System.currentTimeMillis();
        // Points are cleared before headers, in the same order as removeCachedTelemetriesList, and
        // each is one bulk statement.
        cachedTelemetryPointRepository.deleteAll();
        cachedTelemetryRepository.deleteAll();
        long logEndTs = System.currentTimeMillis();
        log.debug("CachedTelemetryDao: removing all caches, time = {} ms",
                logEndTs - logStartTs);
    }

    /**
     * Counts the headers of all tenants together.
     */
    public long computeCacheTelemetryCount() {
        return cachedTelemetryRepository.computeCacheTelemetryCount();
    }

    public long computePointCount() {
        return cachedTelemetryPointRepository.computePointCount();
    }

    private List<CachedTelemetryDto> loadCompatibleTelemetryHeaders(Set<UUID> itemIds,
                                                                    long startTs, long endTs,
                                                                    FieldAggregation fieldAggregation,
                                                                    DateAggregationType equalDateAggregationType,
                                                                    UUID businessEntityFieldId,
                                                                    String function) {
        // A non-null function selects the calculated-telemetry query, which ignores
        // businessEntityFieldId; otherwise the lookup matches on the field id and ignores
        // function.
        if (function != null) {
            return cachedTelemetryRepository.findAllCompatibleByCalculatedTelemetry(itemIds,
                    startTs, endTs, fieldAggregation, equalDateAggregationType, function);
        }
        return cachedTelemetryRepository.findAllCompatibleBySingleTelemetry(itemIds,
                startTs, endTs, fieldAggregation, equalDateAggregationType, businessEntityFieldId);
    }

    private void loadCompatibleTelemetryPoints(List<CachedTelemetry> loadedCacheTelemetries) {
        Set<UUID> loadedCacheTelemetryIds = loadedCacheTelemetries.stream()
                .map(CachedTelemetry::getId)
                .collect(Collectors.toSet());
        // One query fetches the points of all loaded headers, which are then grouped by header id;
        // e.g. ids A and B with points a1, a2, b1 give A→[a1, a2] and B→[b1].
        Map<UUID, List<CachedTelemetryPointDto>> telemetryIdToPoints = cachedTelemetryPointRepository
                .findAllByCachedTelemetryIds(loadedCacheTelemetryIds).stream()
                .collect(Collectors.groupingBy(CachedTelemetryPointDto::getCachedTelemetryId));
        for (CachedTelemetry telemetry : loadedCacheTelemetries) {
            // A header with no stored points gets an empty list, so the point-count sum above
            // never meets a null list.
            List<CachedTelemetryPoint> cachedTelemetryPoints = telemetryIdToPoints
                    .computeIfAbsent(telemetry.getId(), id -> new ArrayList<>()).stream()
                    .map(CachedTelemetryPointDto::toData)
                    .collect(Collectors.toList());
            telemetry.setPoints(cachedTelemetryPoints);
        }
    }

}
