/*
 * Finds cached telemetry series that can answer a request and manages them by tenant or id. A
 * series is compatible when it belongs to one of the requested items, its time range overlaps the
 * requested one, and its field aggregation and date aggregation type match exactly. A plain field
 * is matched by business entity field id, and a calculated or state series by its function text.
 * The tenant queries let a caller read a tenant's ids before deleting its rows, so the matching
 * points can be removed with CachedTelemetryPointRepository.
 */
package org.evriren.trendz.dao.cache;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;

@Repository
public interface CachedTelemetryRepository extends CrudRepository<CachedTelemetryDto, UUID> {

    /**
     * The two range tests form an inclusive overlap check, not containment. Cached [100, 200]
     * matches a request for [150, 300] because 100 <= 300 and 200 >= 150. A request for [201, 300]
     * fails, because 200 >= 201 is false.
     */
    @Query(
            "select ct from CachedTelemetryDto ct" +
            " where ct.itemId in (:itemIds)" +
            " and ct.startTs <= :endTs" +
            " and ct.endTs >= :startTs" +
            " and ct.fieldAggregation = :fieldAggregation" +
            " and ct.dateAggregationType = :equalDateAggregationType" +
            " and ct.businessEntityFieldId = :businessEntityFieldId"
    )
    List<CachedTelemetryDto> findAllCompatibleBySingleTelemetry(
            @Param("itemIds") Set<UUID> itemIds,
            @Param("startTs") long startTs,
            @Param("endTs") long endTs,
            @Param("fieldAggregation") FieldAggregation fieldAggregation,
            @Param("equalDateAggregationType") DateAggregationType equalDateAggregationType,
            @Param("businessEntityFieldId") UUID businessEntityFieldId
    );

    /**
     * Uses the same overlap and aggregation filters as above, but keys the series on the exact
     * function string instead of a field id.
     */
    @Query(
            "select ct from CachedTelemetryDto ct" +
            " where ct.itemId in (:itemIds)" +
            " and ct.startTs <= :endTs" +
            " and ct.endTs >= :startTs" +
            " and ct.fieldAggregation = :fieldAggregation" +
            " and ct.dateAggregationType = :equalDateAggregationType" +
            " and ct.calculatedOrStateFunction = :function"
    )
    List<CachedTelemetryDto> findAllCompatibleByCalculatedTelemetry(
            @Param("itemIds") Set<UUID> itemIds,
            @Param("startTs") long startTs,
            @Param("endTs") long endTs,
            @Param("fieldAggregation") FieldAggregation fieldAggregation,
            @Param("equalDateAggregationType") DateAggregationType equalDateAggregationType,
            @Param("function") String function
    );

    @Query("select count(1) from CachedTelemetryDto")
    long computeCacheTelemetryCount();

    @Query("select count(1) from CachedTelemetryDto ct where ct.itemId = :itemId")
    long computeCacheTelemetryCountOfItem(@Param("itemId") UUID itemId);

    /**
     * Call this before deleteByTenantId, because once that runs these ids can no longer be read.
     */
    @Query("select ct.id from CachedTelemetryDto ct where ct.tenantId = :tenantId")
    Set<UUID> findIdsByTenantId(@Param("tenantId") UUID tenantId);

    @Modifying
    @Query("delete from CachedTelemetryDto ct where ct.tenantId = :tenantId")
    void deleteByTenantId(@Param("tenantId") UUID tenantId);

    /**
     * Deletes the listed series in one statement.
     */
    @Modifying
    @Query("delete from CachedTelemetryDto ct where ct.id in (:idSet)")
    void deleteByIdSet(@Param("idSet") Set<UUID> idSet);


}
