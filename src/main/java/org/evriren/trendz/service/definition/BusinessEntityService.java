/*
 * Contract for business-entity definitions scoped by tenant. It covers existence checks and tenant
 * discovery, lookups by id or name, saving and deleting entities, and checking which view configs
 * and models depend on fields that an update or delete would remove.
 */
package org.evriren.trendz.service.definition;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;

public interface BusinessEntityService {

    boolean hasAnyEntity(UUID tenantId);

    Set<UUID> findDiscoveredTenants();

    List<BusinessEntity> getAllEntities(TenantId tenantId);

    BusinessEntity findEntityById(TenantId tenantId, UUID id);

    BusinessEntityField findEntityFieldById(UUID id);

    UUID findEntityIdByName (String name, TenantId tenantId);

    BusinessEntityField findEntityFieldByNameAndEntityName(String fieldName, String entityName, TenantId tenantId);

    BusinessEntity save(TenantId tenantId, BusinessEntity businessEntity);

    /**
     * The implementation treats a null newBusinessEntity as a delete and a non-null one as an
     * update of oldBusinessEntity.
     */
    DeleteEntityValidationInfo checkDependedEntities (BusinessEntity oldBusinessEntity,
                                                      BusinessEntity newBusinessEntity);

    boolean deleteEntity(TenantId tenantId, UUID id);
}
