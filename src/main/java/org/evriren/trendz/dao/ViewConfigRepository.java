/*
 * Spring Data repository for view configs, with tenant-scoped lookups and deletes, a light listing
 * query and a lookup of names by an id set.
 */
package org.evriren.trendz.dao;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.evriren.trendz.dao.sql.ViewConfigDto;

@Repository
public interface ViewConfigRepository extends CrudRepository<ViewConfigDto, UUID> {

    /**
     * Each row is an Object array in select order, from index 0 for id to index 6 for
     * calculatedTelemetrySavingTaskId, so the column order here fixes how rows are read by index.
     */
    @Query("select vc.id, vc.name, vc.viewType, vc.createdAt, vc.updatedAt, vc.taskId, vc.calculatedTelemetrySavingTaskId from ViewConfigDto vc where vc.tenantId = :tenantId")
    List<Object[]> findAllLiteByTenantId(@Param("tenantId") UUID tenantId);

    Iterable<ViewConfigDto> findAllByTenantId(UUID tenantId);

    /**
     * Returns null when the config is missing or belongs to another tenant.
     */
    ViewConfigDto findByIdAndTenantId(UUID id, UUID tenantId);

    /**
     * Scoped to the tenant, so an id owned by another tenant deletes nothing.
     */
    void deleteByIdAndTenantId(UUID id, UUID tenantId);

    /**
     * The set holds view config ids and is matched against vc.id.
     */
    @Query("select vc.name from ViewConfigDto vc where vc.id in (:viewConfigIdSet)")
    List<String> findViewConfigNamesByIdSet(@Param("viewConfigIdSet") Set<UUID> viewConfigIdSet);
}
