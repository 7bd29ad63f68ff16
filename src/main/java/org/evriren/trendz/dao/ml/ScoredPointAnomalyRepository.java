/*
 * Repository for anomaly scored points, keyed by the composite ScoredPointAnomalyDtoId and read or
 * deleted in bulk by owning anomaly id.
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
import org.evriren.trendz.dao.sql.ScoredPointAnomalyDto;
import org.evriren.trendz.dao.sql.ScoredPointAnomalyDtoId;

@Repository
public interface ScoredPointAnomalyRepository extends CrudRepository<ScoredPointAnomalyDto, ScoredPointAnomalyDtoId> {
    /**
     * Unlike AnomalyRepository.find, this query has no null guard; AnomalyDao calls it only with a
     * non-empty set.
     */
    @Query("select scA from ScoredPointAnomalyDto scA where scA.anomalyId in :anomalyIds")
    List<ScoredPointAnomalyDto> findByAnomalyIds(@Param("anomalyIds") Set<UUID> anomalyIds);

    /**
     * A bulk delete that runs inside the caller's transaction; AnomalyDao runs it before deleting
     * the anomalies themselves.
     */
    @Modifying
    @Query("delete from ScoredPointAnomalyDto scA where scA.anomalyId in :anomalyIds")
    void deleteByAnomalyIds(@Param("anomalyIds") Set<UUID> anomalyIds);
}
