/*
 * Spring Data repository for business entity rows keyed by id, with most lookups scoped to a
 * tenant. Its queries also reach the entities' field records, which are linked to an entity
 * through the field's businessEntityId.
 */
package org.evriren.trendz.dao.business;

import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.evriren.trendz.dao.sql.BusinessEntityDto;
import org.evriren.trendz.dao.sql.BusinessEntityFieldDto;

@Repository
public interface BusinessEntityRepository extends CrudRepository<BusinessEntityDto, String> {
    @Query(value = "select DISTINCT(be.tenantId) from business_entity be")
    Set<UUID> findAllDiscoveredTenants();

    /**
     * Returns the number of matching rows rather than a boolean, so the result is zero when the
     * tenant has no entities.
     */
    @Query(value = "select count(1) from business_entity be where be.tenantId = :tenantId")
    int hasAnyEntity(@Param("tenantId") UUID tenantId);

    Iterable<BusinessEntityDto> findAllByTenantId(UUID tenantId);

    BusinessEntityDto findByIdAndTenantId(UUID entityId, UUID tenantId);

    @Query(value = "select beF from BusinessEntityFieldDto beF where beF.id = :id")
    BusinessEntityFieldDto findFieldById(@Param("id") UUID id);

    /**
     * Yields null when no entity with that name exists in the tenant.
     */
    @Query(value = "select be.id from business_entity be where be.name = :entityName and be.tenantId = :tenantId")
    UUID findIdByNameAndTenantId(@Param("entityName") String entityName, @Param("tenantId") UUID tenantId);

    /**
     * Finds a field by its own name among the fields of the named entity in the tenant, so a field
     * name can be resolved without first looking up the entity id.
     */
    @Query(value = "select beF from BusinessEntityFieldDto beF " +
            "where beF.name = :fieldName " +
            "and  beF.businessEntityId in (select be.id from business_entity be where be.name = :entityName and be.tenantId = :tenantId)")
    BusinessEntityFieldDto findEntityFieldByNameAndEntityName(@Param("fieldName") String fieldName,
                                                              @Param("entityName") String entityName,
                                                              @Param("tenantId") UUID tenantId);

    void deleteByIdAndTenantId(UUID id, UUID tenantId);
}
