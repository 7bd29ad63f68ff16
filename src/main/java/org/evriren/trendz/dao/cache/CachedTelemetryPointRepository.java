/*
 * Spring Data access to cached telemetry points, adding bulk deletes and row counts that run as
 * single JPQL statements. Deleting by a set of parent cached telemetry ids pairs with the id
 * lookups in CachedTelemetryRepository.
 */
package org.evriren.trendz.dao.cache;

import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CachedTelemetryPointRepository extends CrudRepository<CachedTelemetryPointDto, UUID> {

    /**
     * Removes every point whose parent id is in the set in one statement, without loading the
     * entities first.
     */
    @Modifying
    @Query("delete from CachedTelemetryPointDto ctp where ctp.cachedTelemetryId in (:cachedTelemetryIds)")
    void deleteAllByCachedTelemetryIds(@Param("cachedTelemetryIds") Set<UUID> cachedTelemetryIds);

    /**
     * Replaces the inherited deleteAll, which removes entities one by one, with a single bulk
     * delete statement.
     */
    @Override
    @Modifying
    @Query("delete from CachedTelemetryPointDto ctp")
    void deleteAll();

    @Query("select count(1) from CachedTelemetryPointDto ctp")
    long computePointCount();

    /**
     * Counts only the points under one cached telemetry.
     */
    @Query("select count(1) from CachedTelemetryPointDto ctp where ctp.cachedTelemetryId = :cachedTelemetryId")
    long computePointCountOfCachedTelemetry(@Param("cachedTelemetryId") UUID cachedTelemetryId);

}
