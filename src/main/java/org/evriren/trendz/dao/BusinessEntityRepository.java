/*
 * Spring Data repository for business entities, declared with a String id type. It adds
 * tenant-scoped lookups and deletes, plus queries for entity fields found either by id or by field
 * and entity names.
 */
package org.evriren.trendz.dao;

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

    /**
     * DISTINCT and the Set return type give each tenant that owns any business entity exactly
     * once.
     */
    @Query("select DISTINCT(be.tenantId) from business_entity be")
    Set<UUID> findAllDiscoveredTenants();

    /**
     * Returns the number of the tenant's entities rather than a boolean; zero means the tenant has
     * none.
     */
    @Query("select count(1) from business_entity be where be.tenantId = :tenantId")
    int hasAnyEntity(@Param("tenantId") UUID tenantId);

    Iterable<BusinessEntityDto> findAllByTenantId(UUID tenantId);

    /**
     * Returns null when the id does not exist or exists only under another tenant.
     */
    BusinessEntityDto findByIdAndTenantId(UUID id, UUID tenantId);

    @Query("select beF from BusinessEntityFieldDto beF where beF.id = :id")
    BusinessEntityFieldDto findFieldById(@Param("id") UUID id);

    /**
     * With a single UUID result, no match gives null and several entities of the same name in the
     * tenant raise an error.
     */
    @Query("select be.id from business_entity be where be.name = :entityName and be.tenantId = :tenantId")
    UUID findIdByNameAndTenantId(@Param("entityName") String entityName, @Param("tenantId") UUID tenantId);

    /**
     * The subquery limits the search to entities with this name in this tenant, so fields with the
     * same name in other entities or tenants are not matched.
     */
    @Query("select beF from BusinessEntityFieldDto beF where beF.name = :fieldName and " +
            " beF.businessEntityId in (select be.id from business_entity be where be.name = :entityName and be.tenantId = :tenantId)")
    BusinessEntityFieldDto findEntityFieldByNameAndEntityName(@Param("fieldName") String fieldName,
                                                                     @Param("entityName") String entityName,
                                                                     @Param("tenantId") UUID tenantId);

    /**
     * Scoped to the tenant, so an id owned by another tenant deletes nothing.
     */
    void deleteByIdAndTenantId(UUID id, UUID tenantId);
}
