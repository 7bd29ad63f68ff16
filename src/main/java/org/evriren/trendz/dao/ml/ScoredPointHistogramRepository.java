/*
 * Spring Data repository for histogram rows under a composite id, with lookup and bulk delete both
 * filtered on the clusterInfoId column against a set of ids.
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
import org.evriren.trendz.dao.sql.ScoredPointHistogramDto;
import org.evriren.trendz.dao.sql.ScoredPointHistogramDtoId;

@Repository
public interface ScoredPointHistogramRepository extends CrudRepository<ScoredPointHistogramDto, ScoredPointHistogramDtoId> {

    @Query("select scH from ScoredPointHistogramDto scH where scH.clusterInfoId in :clusterInfoIds")
    List<ScoredPointHistogramDto> findByClusterInfoIds(@Param("clusterInfoIds") Set<UUID> clusterInfoIds);

    @Modifying
    @Query("delete from ScoredPointHistogramDto scH where scH.clusterInfoId in :clusterInfoIds")
    void deleteByClusterInfoIds(@Param("clusterInfoIds") Set<UUID> clusterInfoIds);
}
