/*
 * Implements business-entity storage over a repository, with three Spring caches in front of
 * reads: the per-tenant entity list, single entities, and single fields. Saving or deleting clears
 * every entry of all three caches. Saving fills in missing ids and links before converting to a
 * DTO. The dependency check maps the removed field ids to view fields, then to view-config names
 * and to model names through dataset configs.
 */
package org.evriren.trendz.service.definition;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.dao.business.BusinessEntityRepository;
import org.evriren.trendz.dao.ml.ModelRepository;
import org.evriren.trendz.dao.sql.BusinessEntityDto;
import org.evriren.trendz.dao.sql.BusinessEntityFieldDto;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.dao.view.ViewConfigDao;
import org.evriren.trendz.dao.view.ViewFieldDto;
import org.evriren.trendz.dao.view.ViewFieldRepository;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.relation.Relation;
import org.evriren.trendz.domain.definition.entity.relation.TbRelationQuery;

@Service
@Transactional
public class BusinessEntityServiceImpl implements BusinessEntityService {

    private static final Logger log = LoggerFactory.getLogger(BusinessEntityServiceImpl.class);

    private static final String BE_TOPOLOGY_CACHE_NAME = "beTopology";
    private static final String BE_CACHE_NAME = "businessEntities";
    private static final String BE_FIELD_CACHE_NAME = "businessEntityFields";

    @Autowired
    private BusinessEntityRepository beRepository;

    @Autowired
    private ViewConfigDao viewConfigDao;

    @Autowired
    private ViewFieldRepository viewFieldRepository;

    @Autowired
    private ModelRepository modelRepository;

    @Autowired
    private InitializationService initializationService;

    @Override
    public boolean hasAnyEntity(UUID tenantId) {
        int count = beRepository.hasAnyEntity(tenantId);
        // The repository returns a count, so any positive value means the tenant has at least one
        // entity.
        return 0 < count;
    }

    @Override
    public Set<UUID> findDiscoveredTenants() {
        return beRepository.findAllDiscoveredTenants();
    }

    /**
     * Cached per tenant until the next save or delete of any entity.
     */
    @Cacheable(cacheNames = BE_TOPOLOGY_CACHE_NAME, key = "{#tenantId}")
    @Override
    public List<BusinessEntity> getAllEntities(TenantId tenantId) {
        return Lists.newArrayList(beRepository.findAllByTenantId(tenantId.getId()))
                .stream().map(BusinessEntityDto::toData).collect(Collectors.toList());
    }

    @Cacheable(cacheNames = BE_CACHE_NAME, key = "{#tenantId, #id}")
    @Override
    public BusinessEntity findEntityById(TenantId tenantId, UUID id) {
        BusinessEntityDto dto = beRepository.findByIdAndTenantId(id, tenantId.getId());
        if (dto == null) {
            // A missing entity throws instead of returning null. Spring does not cache the
            // exception, so a later call queries the repository again.
            throw new IllegalStateException("Business Entity not found by ID " + id + " and tenantId " + tenantId);
        }
        return dto.toData();
    }

    /**
     * The key is the field id alone, without the tenant, so one cache entry serves any caller
     * asking for that id.
     */
    @Cacheable(cacheNames = BE_FIELD_CACHE_NAME, key = "{#id}")
    @Override
    public BusinessEntityField findEntityFieldById(UUID id) {
        // A null id is rejected here before it can become a cache key or a repository argument.
        if (id == null) {
            throw new IllegalArgumentException("Id must not be null");
        }
        BusinessEntityFieldDto businessEntityField = beRepository.findFieldById(id);
        return businessEntityField.toData();
    }

    @Override
    public UUID findEntityIdByName (String name, TenantId tenantId) {
        return beRepository.findIdByNameAndTenantId(name, tenantId.getId());
    }

    @Override
    public BusinessEntityField findEntityFieldByNameAndEntityName(String fieldName, String entityName, TenantId tenantId) {
        return beRepository.findEntityFieldByNameAndEntityName(fieldName, entityName, tenantId.getId()).toData();
    }

    /**
     * Eviction clears the caches for all tenants, because the field cache is keyed only by field
     * id. With the default settings the eviction runs after the method returns normally, so a
     * failed save leaves the caches as they were.
     */
    @Caching(evict = {@CacheEvict(cacheNames = BE_TOPOLOGY_CACHE_NAME, allEntries = true),
            @CacheEvict(cacheNames = BE_CACHE_NAME, allEntries = true),
            @CacheEvict(cacheNames = BE_FIELD_CACHE_NAME, allEntries = true)})
    @Override
    public BusinessEntity save(TenantId tenantId, BusinessEntity businessEntity) {
        if (businessEntity.getId() == null) {
            // The entity id is assigned before the field loop, so new fields can be linked to it.
            businessEntity.setId(TimeStampUUIDGenerator.generateId());
        }
        for (BusinessEntityField field : businessEntity.getFields()) {
            if (field.getId() == null) {
                field.setId(TimeStampUUIDGenerator.generateId());
            }
            if (field.getBusinessEntityId() == null) {
                // Only fields without a link are bound to this entity. An existing non-null link
                // is kept as given.
                field.setBusinessEntityId(businessEntity.getId());
            }
        }
        if (businessEntity.getRelations() != null) {
            for (Relation relation : businessEntity.getRelations()) {
                /**
                 * Only builtIn TB Relations are supported, so every relation
                 * gets distance = 1.
                 */
                ((TbRelationQuery) relation.getQuery()).setDistance(1);
            }
        }
        BusinessEntityDto from = BusinessEntityDto.from(tenantId, businessEntity);
        // Returns the repository's saved record converted back to domain data, not the object that
        // was passed in.
        return beRepository.save(from).toData();
    }

    @Caching(evict = {@CacheEvict(cacheNames = BE_TOPOLOGY_CACHE_NAME, allEntries = true),
            @CacheEvict(cacheNames = BE_CACHE_NAME, allEntries = true),
            @CacheEvict(cacheNames = BE_FIELD_CACHE_NAME, allEntries = true)})
    @Override
    public boolean deleteEntity(TenantId tenantId, UUID id) {
        beRepository.deleteByIdAndTenantId(id, tenantId.getId());
        // Init status is refreshed after removal, because deleting an entity can change the
        // tenant's initialization state.
        initializationService.refreshInitStatus(tenantId);
        return true;
    }

    @Override
    public DeleteEntityValidationInfo checkDependedEntities(BusinessEntity oldBusinessEntity,
                                                            BusinessEntity newBusinessEntity) {
        // The ids of all current fields are the starting point for both the delete case and the
        // update case.
        Set<UUID> oldSet = oldBusinessEntity.getFields().stream()
                .map(BusinessEntityField::getId).collect(Collectors.toSet());

        List<ViewFieldDto> dependedViewFields;

        if (newBusinessEntity == null) {
            /**
             * DELETE: all old fields go away, so view fields referencing any of them
             * and view fields bound to the entity itself are affected.
             */
            dependedViewFields = new ArrayList<>();
            dependedViewFields.addAll(viewFieldRepository.findViewFieldsByEntityFieldIdSet(oldSet));
            // The two queries can return the same view field twice. That is harmless, because only
            // the id sets built below are used.
            dependedViewFields.addAll(viewFieldRepository
                    .findViewFieldsByBusinessEntityIdWithException(oldBusinessEntity.getId(), oldSet));
        } else {
            /**
             * UPDATE: only fields missing from the new entity go away, so view fields
             * referencing the difference between old and new fields are affected.
             */
            Set<UUID> newSet = newBusinessEntity.getFields().stream()
                    .map(BusinessEntityField::getId).collect(Collectors.toSet());
            // Sets.difference gives the old ids missing from the new entity. For example, old {a,
            // b, c} and new {b, c, d} give {a}, so only view fields that reference a are checked.
            Set<UUID> difference = Sets.difference(oldSet, newSet);
            dependedViewFields = viewFieldRepository.findViewFieldsByEntityFieldIdSet(difference);
        }
        // Null config ids are dropped, so a view field without a view config or a dataset config
        // adds nothing to that set.
        Set<UUID> viewConfigIdSet = dependedViewFields.stream()
                .map(ViewFieldDto::getViewConfigId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        Set<UUID> datasetConfigIdSet = dependedViewFields.stream()
                .map(ViewFieldDto::getDatasetConfigId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        List<String> viewConfigs = viewConfigDao.findViewConfigNamesByIdSet(viewConfigIdSet);
        List<String> models = modelRepository.findModelNamesByDatasetConfigIdSet(datasetConfigIdSet);
        // depended is true when at least one view-config name or model name is found. With no
        // affected fields both lists are empty and depended is false.
        return DeleteEntityValidationInfo.builder()
                .depended(!viewConfigs.isEmpty() || !models.isEmpty())
                .dependedViewConfigNames(viewConfigs)
                .dependedModelNames(models)
                .build();
    }
}
