/*
 * Spring Data repository for cluster rows under a composite id, looking up or bulk-deleting all
 * rows whose clusterExampleId is in a given set; unlike the centroid and histogram repositories it
 * filters on the example id, not the cluster-info id.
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
import org.evriren.trendz.dao.sql.ScoredPointClusterDto;
import org.evriren.trendz.dao.sql.ScoredPointClusterDtoId;

@Repository
public interface ScoredPointClusterRepository extends CrudRepository<ScoredPointClusterDto, ScoredPointClusterDtoId> {

    @Query("select scCl from ScoredPointClusterDto scCl where scCl.clusterExampleId in :clusterExampleIds")
    List<ScoredPointClusterDto> findByClusterExampleIds(@Param("clusterExampleIds") Set<UUID> clusterExampleIds);

    /**
     * A bulk JPQL delete removes matching rows in one statement without loading them, so entity
     * callbacks and cascades do not run.
     */
    @Modifying
    @Query("delete from ScoredPointClusterDto scCl where scCl.clusterExampleId in :clusterExampleIds")
    void deleteByClusterExampleIds(@Param("clusterExampleIds") Set<UUID> clusterExampleIds);
}
