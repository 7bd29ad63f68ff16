/*
 * Discovers relations between business entities by sampling the platform items of each entity and
 * asking the REST data source for each sampled item's outgoing relations. Item-level relations are
 * then lifted to entity level. If an item of entity X has a relation of type T to an item of
 * entity Y, X gets relation T to Y and Y gets its reverse. Progress goes to the shared tenant
 * init-status cache, and the passed entities' relation lists are changed in place. Reactive calls
 * are blocked on, so discovery runs on the calling thread.
 */
package org.evriren.trendz.service.definition;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Component;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.server.common.data.relation.EntityRelation;
import org.evriren.trendz.domain.InitStatus;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.TbBusinessEntityQuery;
import org.evriren.trendz.domain.definition.entity.relation.Direction;
import org.evriren.trendz.domain.definition.entity.relation.Relation;
import org.evriren.trendz.domain.definition.entity.relation.TbRelationQuery;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.service.provider.TbItemService;
import org.evriren.trendz.service.provider.TbRestDataSource;
import org.evriren.trendz.service.provider.cache.CacheConfigurationName;

import reactor.core.publisher.Flux;

@Component
public class TbRelationDiscovery {

    private static final Logger log = LoggerFactory.getLogger(TbRelationDiscovery.class);


    @Autowired
    private TbRestDataSource apiClient;

    @Autowired
    private TbItemService itemService;

    @Autowired
    private CacheManager cacheManager;
    private Cache tenantInitStatusCache;


    @PostConstruct
    public void init(){
        this.tenantInitStatusCache = cacheManager.getCache(CacheConfigurationName.tenantInitStatusCacheName.getValue());
    }

    public void discoverRelations(List<BusinessEntity> businessEntities, DiscoverConfig discoverConfig, InitStatus status, String jwtToken, TenantId tenantId){
        status.setCurrentState("Discover relations");
        // Putting the status here lets anyone polling the tenant see the new state while the long
        // load runs.
        tenantInitStatusCache.put(tenantId.getId(), status);

        Map<UUID, List<EntityRelation>> relationMap = new HashMap<>();
        Map<UUID, BusinessEntity> entityIdToBusiness = new HashMap<>();

        for (BusinessEntity businessEntity: businessEntities){
            // Each entity's query must be a TbBusinessEntityQuery, or this cast throws
            // ClassCastException.
            String entityType = ((TbBusinessEntityQuery)businessEntity.getQuery()).getEntityType().name();
           List<Item> items = itemService.loadItems(businessEntity, null, null, null, jwtToken).collectList().block();
            log.info("Loaded {} items for business entity {}", items.size(), businessEntity.getName());

            // with enough items, only a sample of about analyzePercent of them is checked
            List<Item> itemsToAnalyze = Lists.newArrayList(items);
            // Items are kept by position: the counter runs 1, 2, 3 and so on, and an item stays
            // when counter % 100 is below analyzePercent. With 5, positions 1 to 4 and 100 stay in
            // each run of 100, five in all. Below the minimum count, every item is analyzed.
            if(items.size() >= discoverConfig.getMinItemToAnalyze()){
                itemsToAnalyze = Lists.newArrayList();
                int analyzed = 0;
                for (Item item: items){
                    analyzed++;
                    if(analyzed % 100 < discoverConfig.getAnalyzePercent()){
                        itemsToAnalyze.add(item);
                    }
                }
            }

           // flatMap subscribes to several requests at once. Empty results are dropped, and each
           // list is stored under the id of its first relation's source, which is the sampled
           // item.
           Flux.fromIterable(itemsToAnalyze)
                    .flatMap(i -> apiClient.findRelationsByFrom(null, i.getId(), entityType, jwtToken).collectList())
                    .filter(l -> !l.isEmpty())
                    .doOnNext(r -> relationMap.put(r.get(0).getFrom().getId(), r))
                   .collectList().block();

            // All loaded items are indexed, not only the sampled ones, so a relation may point to
            // an item that was not sampled.
            items.forEach(en -> entityIdToBusiness.put(en.getId(), businessEntity));

            // The counter grows by the number of items loaded for this entity.
            status.setRelationsDetected(status.getRelationsDetected() + items.size());
            this.tenantInitStatusCache.put(tenantId.getId(), status);
        }

        // Lifting waits until every entity is loaded, so a target item can belong to any of them.
        mapEntities(relationMap, entityIdToBusiness);

        // Lifting adds one relation per source item, so an entity-level relation can repeat until
        // this step removes the copies.
        businessEntities
                .forEach(this::clearRedundantRelations);

    }

    private void mapEntities(Map<UUID, List<EntityRelation>> relationMap, Map<UUID, BusinessEntity> entityToBusiness) {
        Map<UUID, Multimap<String, BusinessEntity>> mappingEntityToType = new HashMap<>();
        Map<UUID, Multimap<BusinessEntity, String>> mappingTypeToEntity = new HashMap<>();


        for (UUID entityId : entityToBusiness.keySet()) {
            if(CollectionUtils.isNotEmpty(relationMap.get(entityId))) {
                for (EntityRelation relation : relationMap.get(entityId)) {
                    // Targets that are not among the loaded items are ignored.
                    if (entityToBusiness.containsKey(relation.getTo().getId())) {

                        Multimap<String, BusinessEntity> typesOfEntity = mappingEntityToType.get(entityId);
                        if (typesOfEntity == null) {
                            typesOfEntity = HashMultimap.create();
                            mappingEntityToType.put(entityId, typesOfEntity);
                        }
                        // HashMultimap keeps each (type, target entity) pair once per source item;
                        // for example, ten "Contains" relations from one item to items of one
                        // entity become one.
                        typesOfEntity.put(relation.getType(), entityToBusiness.get(relation.getTo().getId()));


                        Multimap<BusinessEntity, String> entitiesOfType = mappingTypeToEntity.get(entityId);
                        if (entitiesOfType == null) {
                            entitiesOfType = HashMultimap.create();
                            mappingTypeToEntity.put(entityId, entitiesOfType);
                        }
                        entitiesOfType.put(entityToBusiness.get(relation.getTo().getId()), relation.getType());
                    }
                }
            }
        }

        for (UUID businessEntityId : mappingEntityToType.keySet()) {
            // Keys are item ids; the relation is attached to the entity that the item belongs to.
            BusinessEntity businessEntity = entityToBusiness.get(businessEntityId);

            for (String relationType : mappingEntityToType.get(businessEntityId).keySet()) {
                for (BusinessEntity toEntity : mappingEntityToType.get(businessEntityId).get(relationType)) {
                    // Relation lists are created lazily on both sides, since either entity may
                    // have none yet.
                    if (businessEntity.getRelations() == null) {
                        businessEntity.setRelations(Lists.newArrayList());
                    }
                    if (toEntity.getRelations() == null) {
                        toEntity.setRelations(Lists.newArrayList());
                    }

                    Relation relation = new Relation();
                    relation.setName(relationType);
                    relation.setRelatedEntityId(toEntity.getId());
                    relation.setEnabled(true);

                    TbRelationQuery query = new TbRelationQuery(Direction.FROM, relationType, 1);
                    relation.setQuery(query);


                    businessEntity.getRelations().add(relation);
                    // The reversed relation goes on the target entity, so each discovered link is
                    // visible from both ends.
                    toEntity.getRelations().add(relation.revert(businessEntity.getId()));
                }
            }
        }
    }

    /**
     * Deduplication relies on Relation's equals and hashCode, and the HashSet does not keep the
     * list's order.
     */
    private void clearRedundantRelations(BusinessEntity entity) {
        if (entity.getRelations() != null) {
            entity.setRelations(Lists.newArrayList(Sets.newHashSet(entity.getRelations())));
            log.info("Discovered {} relations for {} : [{}]", entity.getRelations().size(), entity.getName(), entity.getRelations());

        } else {
            log.info("Discover process didnt find relations for {}", entity.getName());
        }
    }
}
