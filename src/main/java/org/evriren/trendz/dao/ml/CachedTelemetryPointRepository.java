/*
 * Spring Data repository for point rows, found by the id of the header each one belongs to, with
 * bulk JPQL statements for deleting and counting.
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
import org.evriren.trendz.dao.sql.CachedTelemetryPointDto;

@Repository
public interface CachedTelemetryPointRepository extends CrudRepository<CachedTelemetryPointDto, UUID> {

    /**
     * Loads the points of many headers in one query; a null id set makes the condition true for
     * every point row.
     */
    @Query("select ctp from CachedTelemetryPointDto ctp " +
            "where coalesce(:cachedTelemetryIds, null) is null " +
            "or ctp.cachedTelemetryId in (:cachedTelemetryIds)")
    List<CachedTelemetryPointDto> findAllByCachedTelemetryIds(@Param("cachedTelemetryIds")
                                                                      Set<UUID> cachedTelemetryIds);

    /**
     * Bulk delete run in the database without loading entities; a null set matches every row here
     * too.
     */
    @Modifying
    @Query("delete from CachedTelemetryPointDto ctp " +
            "where coalesce(:cachedTelemetryIds, null) is null " +
            "or ctp.cachedTelemetryId in (:cachedTelemetryIds)")
    void deleteAllByCachedTelemetryIds(@Param("cachedTelemetryIds") Set<UUID> cachedTelemetryIds);

    /**
     * Overrides CrudRepository's deleteAll, which loads and removes each entity, with a single
     * delete statement.
     */
    @Override
    @Modifying
    @Query("delete from CachedTelemetryPointDto ctp")
    void deleteAll();


    @Query("select count(1) from CachedTelemetryPointDto ctp")
    long computePointCount();

    /**
     * Counts the points stored for one header.
     */
    @Query("select count(1) from CachedTelemetryPointDto ctp " +
            "where ctp.cachedTelemetryId = :cachedTelemetryId")
    long computePointCountOfCachedTelemetry(@Param("cachedTelemetryId") UUID cachedTelemetryId);

}
