/*
 * Spring Data JPA repository for anomaly rows, with a filtered search plus id lookups and bulk
 * deletes by model or task. AnomalyDao combines these so that point rows can be removed before
 * their anomalies.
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
import org.evriren.trendz.dao.sql.AnomalyDto;

@Repository
public interface AnomalyRepository extends CrudRepository<AnomalyDto, UUID> {
    /**
     * Each coalesce(:p, null) is null test makes a null parameter disable its condition. Times
     * match by overlap: with startTs=100 and endTs=200, an anomaly spanning 50 to 120 matches
     * because 120 >= 100 and 50 <= 200. minScore is inclusive.
     */
    @Query("select a from AnomalyDto a " +
            "where (coalesce(:itemIds, null) is null or a.itemId in (:itemIds)) " +
            "and (coalesce(:modelIds, null) is null or a.modelId in (:modelIds)) " +
            "and (coalesce(:taskIds, null) is null or a.taskId in (:taskIds)) " +
            "and (coalesce(:startTs, null) is null or a.endTs >= (:startTs)) " +
            "and (coalesce(:endTs, null) is null or a.startTs <= (:endTs)) " +
            "and (coalesce(:minScore, null) is null or a.score >= (:minScore))")
    List<AnomalyDto> find(@Param("itemIds") Set<UUID> itemIds,
                          @Param("modelIds") Set<UUID> modelIds,
                          @Param("taskIds") Set<UUID> taskIds,
                          @Param("startTs") Long startTs,
                          @Param("endTs") Long endTs,
                          @Param("minScore") Double minScore);

    /**
     * Returns a set so the result can be passed straight to
     * ScoredPointAnomalyRepository.deleteByAnomalyIds.
     */
    @Query("select a.id from AnomalyDto a where a.modelId = :modelId")
    Set<UUID> getAllIdsByModelId(@Param("modelId") UUID modelId);

    @Modifying
    @Query("delete from AnomalyDto a where a.modelId = :modelId")
    void deleteByModelId(@Param("modelId") UUID modelId);

    @Query("select a.id from AnomalyDto a where a.taskId = :taskId")
    Set<UUID> getAllIdsByTaskId(@Param("taskId") UUID taskId);

    @Modifying
    @Query("delete from AnomalyDto a where a.taskId = :taskId")
    void deleteByTaskId(@Param("taskId") UUID taskId);
}
