/*
 * Spring Data repository for cluster model rows, with a projection query for lightweight listings,
 * a name lookup by dataset config ids, and a bulk update of auto-discovery settings.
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
import org.evriren.trendz.dao.sql.ClusterModelDto;
import org.evriren.trendz.domain.definition.view.config.DateAggregationUnit;

@Repository
public interface ModelRepository extends CrudRepository<ClusterModelDto, UUID> {
    /**
     * Returns one Object[] per model in select order, which ModelDao.getAllLite casts by position.
     * The inner join drops any model that has no dataset config.
     */
    @Query(
            "select cm.id, cm.name, cm.createTs, cm.type, cm.status, dc.businessEntityId from ClusterModelDto cm " +
                    "inner join cm.datasetConfig dc " +
                    "where cm.tenantId = :tenantId")
    List<Object[]> findAllByTenantId(@Param("tenantId") UUID tenantId);

    /**
     * Matches models whose dataset config id is in the set. Names are not made distinct, so two
     * models with the same name give two entries.
     */
    @Query(
            "select m.name from ClusterModelDto m " +
                    "where m.datasetConfig.id in (select ds.id from DatasetConfigDto ds where ds.id in (:DatasetConfigIdSet))")
    List<String> findModelNamesByDatasetConfigIdSet(@Param("DatasetConfigIdSet") Set<UUID> datasetConfigIdSet);

    /**
     * A bulk update. It returns nothing, and it bypasses any ClusterModelDto entity already loaded
     * in the persistence context.
     */
    @Modifying
    @Query("update ClusterModelDto m " +
            "set m.autodiscoverJobId = :jobId, m.autodiscoverEnabled = :enable, m.unit = :unit, m.unitCount = :unitCount " +
            "where m.id = :modelId")
    void updateAutodiscoverySettings(@Param("modelId") UUID modelId,
                                    @Param("jobId") UUID jobId,
                                    @Param("enable") boolean enable,
                                    @Param("unit") DateAggregationUnit unit,
                                    @Param("unitCount") int unitCount);
}
