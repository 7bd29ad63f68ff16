/*
 * Spring Data repository for cache headers. Two lookups find headers whose stored interval
 * overlaps the requested one and whose aggregation settings match exactly. They differ only in the
 * last condition: a business entity field id for single telemetry, or a function string for
 * calculated telemetry. The overlap test is inclusive at both ends. The other queries count
 * headers, and read or bulk-delete them by tenant while leaving point rows to the point
 * repository.
 */
package org.evriren.trendz.dao.ml;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.evriren.trendz.dao.sql.CachedTelemetryDto;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;

@Repository
public interface CachedTelemetryRepository extends CrudRepository<CachedTelemetryDto, UUID> {

    //TODO: add tenant checking to queries
    @Query("select ct from CachedTelemetryDto ct " +
            "where ct.itemId in (:itemIds) " +
            "and ct.startTs <= :endTs " +
            "and ct.endTs >= :startTs " +
            "and ct.fieldAggregation = :fieldAggregation " +
            "and ct.dateAggregationType = :equalDateAggregationType " +
            "and ct.businessEntityFieldId = :businessEntityFieldId")
    List<CachedTelemetryDto> findAllCompatibleBySingleTelemetry(@Param("itemIds") Set<UUID> itemIds,
                                                                @Param("startTs") long startTs,
                                                                @Param("endTs") long endTs,
                                                                @Param("fieldAggregation") FieldAggregation
                                                                    fieldAggregation,
                                                                @Param("equalDateAggregationType")
                                                                DateAggregationType
                                                                        equalDateAggregationType,
                                                                @Param("businessEntityFieldId") UUID
                                                                        businessEntityFieldId);

    /**
     * Uses the same overlap and aggregation filters as the single-telemetry lookup but matches
     * calculatedOrStateFunction; e.g. a cached range 100–200 matches a request for 150–300 (100 ≤
     * 300 and 200 ≥ 150), a request starting at 200 still matches, and one starting at 201 does
     * not.
     */
    @Query("select ct from CachedTelemetryDto ct " +
            "where ct.itemId in (:itemIds) " +
            "and ct.startTs <= :endTs " +
            "and ct.endTs >= :startTs " +
            "and ct.fieldAggregation = :fieldAggregation " +
            "and ct.dateAggregationType = :equalDateAggregationType " +
            "and ct.calculatedOrStateFunction = :function")
    List<CachedTelemetryDto> findAllCompatibleByCalculatedTelemetry(@Param("itemIds") Set<UUID> itemIds,
                                                                    @Param("startTs") long startTs,
                                                                    @Param("endTs") long endTs,
                                                                    @Param("fieldAggregation") FieldAggregation
                                                                                   fieldAggregation,
                                                                           @Param("equalDateAggregationType")
                                                                           DateAggregationType
                                                                                   equalDateAggregationType,
                                                                           @Param("function") String function);

    //TODO: add index for on cache telemetry table for tenant id and all compatible fields

    @Query("select count(1) from CachedTelemetryDto")
    long computeCacheTelemetryCount();

    /**
     * Counts the headers stored for one item, across all tenants.
     */
    @Query("select count(1) from CachedTelemetryDto ct where ct.itemId = :itemId")
    long computeCacheTelemetryCountOfItem(@Param("itemId") UUID itemId);

    /**
     * Returns the header ids so the point rows can still be deleted after the headers themselves
     * are gone.
     */
    @Query("select ct.id from CachedTelemetryDto ct where ct.tenantId = :tenantId")
    Set<UUID> findIdsByTenantId(@Param("tenantId") UUID tenantId);

    /**
     * Bulk delete of header rows only; their points stay until the caller deletes them by id.
     */
    @Modifying
    @Query("delete from CachedTelemetryDto ct where ct.tenantId = :tenantId")
    void deleteByTenantId(@Param("tenantId") UUID tenantId);

}
