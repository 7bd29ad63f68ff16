/*
 * Repository for cluster example rows; its one query turns cluster info ids into cluster example
 * ids.
 */
package org.evriren.trendz.dao.ml;

import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.evriren.trendz.dao.sql.ClusterExampleDto;

@Repository
public interface ClusterExampleRepository extends CrudRepository<ClusterExampleDto, UUID> {
    /**
     * A null set disables the filter and returns every example id; ModelDao calls this only with a
     * non-empty set.
     */
    @Query("select ex.id from ClusterExampleDto ex where coalesce(:clusterInfoIds, null) is null or ex.clusterInfoId in (:clusterInfoIds)")
    Set<UUID> getIdsByClusterInfoIds(@Param("clusterInfoIds") Set<UUID> clusterInfoIds);
}
