/*
 * Spring Data repository for centroid rows, stored under a composite id, that reads or
 * bulk-deletes every row whose clusterInfoId is in a given set.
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
import org.evriren.trendz.dao.sql.ScoredPointCentroidDto;
import org.evriren.trendz.dao.sql.ScoredPointCentroidDtoId;

@Repository
public interface ScoredPointCentroidRepository extends CrudRepository<ScoredPointCentroidDto, ScoredPointCentroidDtoId> {

    @Query("select scC from ScoredPointCentroidDto scC where scC.clusterInfoId in :clusterInfoIds")
    List<ScoredPointCentroidDto> findByClusterInfoIds(@Param("clusterInfoIds") Set<UUID> clusterInfoIds);

    /**
     * The JPQL delete runs as one bulk statement in the database, so it skips entity callbacks and
     * does not update entities already loaded in the persistence context.
     */
    @Modifying
    @Query("delete from ScoredPointCentroidDto scC where scC.clusterInfoId in :clusterInfoIds")
    void deleteByClusterInfoIds(@Param("clusterInfoIds") Set<UUID> clusterInfoIds);
}
