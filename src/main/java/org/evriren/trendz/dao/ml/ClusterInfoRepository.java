/*
 * Plain CRUD repository for cluster info rows keyed by UUID, with no custom queries.
 */
package org.evriren.trendz.dao.ml;

import java.util.UUID;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.evriren.trendz.dao.sql.ClusterInfoDto;

@Repository
public interface ClusterInfoRepository extends CrudRepository<ClusterInfoDto, UUID> {
}
