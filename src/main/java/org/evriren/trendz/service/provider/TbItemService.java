/*
 * Loads runtime items for business entities by handing each request to the asset, device or
 * customer service, chosen by the entity type in the entity's query. loadItems reads the caller
 * from the JWT and sends customer users to loaders that receive their security user. loadRelated
 * first looks in the parent-to-child item map cached in the ViewContext, and otherwise follows the
 * relation from the context's relation graph with one load per parent item.
 * loadAllMultiRootRelatedItems turns root items into typed entity ids and hands them to the REST
 * data source in one batch. The context's business entity map is read without null checks, so it
 * must hold every id passed in.
 */
package org.evriren.trendz.service.provider;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.AssetId;
import org.evriren.server.common.data.id.CustomerId;
import org.evriren.server.common.data.id.DeviceId;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.BusinessEntityType;
import org.evriren.trendz.domain.definition.entity.TbBusinessEntityQuery;
import org.evriren.trendz.domain.definition.entity.relation.Relation;
import org.evriren.trendz.domain.definition.entity.relation.RelationNode;
import org.evriren.trendz.domain.definition.entity.relation.TbRelationQuery;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.measurement.Measurable;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.security.TokenExtractor;
import org.evriren.trendz.service.definition.BusinessEntityService;
import org.evriren.trendz.service.stats.StatsCollector;
import org.evriren.trendz.service.view.ItemService;
import org.evriren.trendz.service.view.ViewContext;
import org.evriren.trendz.service.view.proto.ViewRequest;

import reactor.core.publisher.Flux;

/**
 * The implementation to work with TB api
 */
@Service
public class TbItemService implements ItemService {

    private static final Logger log = LoggerFactory.getLogger(TbItemService.class);

    @Autowired
    private BusinessEntityService businessEntityService;

    @Autowired
    private TbAssetService assetService;

    @Autowired
    private TbDeviceService deviceService;

    @Autowired
    private TbCustomerService customerService;

    @Autowired
    private TokenExtractor tokenExtractor;

    @Autowired
    private TbRestDataSource tbClient;

    @Autowired
    private StatsCollector statsCollector;

    @Override
    @Measurable(context = "#ctx",
            type = MeasuredTaskType.ITEM_SERVICE_LOAD_ITEMS,
            businessEntityId = "#businessEntity.id",
            viewFieldName = "#viewField.label",
            viewFieldAggregation = "#viewField.aggregationType")
    public Flux<Item> loadItems(BusinessEntity businessEntity,
                                ViewField viewField,
                                ViewRequest request,
                                ViewContext ctx, String jwtToken) {

        // The query is cast without a check, so a business entity backed by any other query class
        // fails here with a ClassCastException.
        TbBusinessEntityQuery query = (TbBusinessEntityQuery) businessEntity.getQuery();
        JwtSecurityUser secUser = tokenExtractor.getJwtSecUser(jwtToken);

        // if CUSTOMER user we must load only data asociated with customer
        if (!EntityId.NULL_UUID.equals(secUser.getCustomerId())) {
            // A customer id other than NULL_UUID marks a customer user. For ASSET and DEVICE, the
            // customer loaders receive secUser. Any other entity type leaves this switch and falls
            // through to the general one below.
            switch (query.getEntityType()) {
                case ASSET:
                    return assetService.loadCustomerAssets(query, businessEntity, request, ctx, secUser, jwtToken);
                case DEVICE:
                    return deviceService.loadCustomerDevices(query, businessEntity, request, ctx, secUser, jwtToken);
                case CUSTOMER:
                    // CUSTOMER makes the same call in both switches, and secUser is passed either
                    // way.
                    return customerService.loadCustomers(businessEntity, request, ctx, secUser, jwtToken);
            }
        }

        switch (query.getEntityType()) {
            case ASSET:
                return assetService.loadAssets(query, businessEntity, request, ctx, jwtToken);
            case DEVICE:
                return deviceService.loadDevices(query, businessEntity, request, ctx, jwtToken);
            case CUSTOMER:
                return customerService.loadCustomers(businessEntity, request, ctx, secUser, jwtToken);
        }
        // Reached only for entity types that neither switch handles.
        throw new IllegalStateException("Unexpected BusinessEntityType [" + businessEntity + "]");
    }

    @Override
    @Measurable(context = "#ctx",
            type = MeasuredTaskType.ITEM_SERVICE_LOAD_RELATED,
            businessEntityId = "#childBusinessEntityId",
            viewFieldName = "#viewField.label",
            viewFieldAggregation = "#viewField.aggregationType")
    public Flux<Item> loadRelated(ViewContext ctx,
                                  ViewField viewField,
                                  ViewRequest request,
                                  Flux<Item> parentItems,
                                  UUID parentBusinessEntityId,
                                  UUID childBusinessEntityId,
                                  String jwtToken) {

        // Both business entities are taken from the context map. The parent is passed on to the
        // loaders, and the child's query decides the related item type.
        BusinessEntity parent = ctx.getBusinessEntityMap().get(parentBusinessEntityId);
        BusinessEntity relatedBusinessEntity = ctx.getBusinessEntityMap().get(childBusinessEntityId);

        // An empty parent-to-child map means nothing is cached, so the relation is loaded straight
        // away.
        if (!ctx.getParentToChildItemMap().isEmpty()) {
            // load related items from context, reload them if they are missing there
            log.debug("Load related items from context");
            // Parents are collected into a list so that the whole set can be checked against the
            // cache in one pass.
            return parentItems.collectList()
                    .flatMapMany(items -> {
                        Set<Item> related = getRelatedItemsFromCtx(ctx, items, relatedBusinessEntity);
                        // Reloads only when there are parents but no cached child of the requested
                        // type. For example, three parents whose cached children are all devices,
                        // while assets are requested, trigger a reload. With no parents, an empty
                        // result is returned from the empty set.
                        if (!CollectionUtils.isEmpty(items) && !CollectionUtils.isNotEmpty(related)) {
                            log.debug("Required related item not found in context. Reload");
                            Relation relation = getParentChildRelation(ctx, parentBusinessEntityId, childBusinessEntityId);
                            // The original parentItems Flux is passed on and subscribed to again,
                            // so that it drives one load per parent.
                            return loadItemsByRelationQuery(ctx, request, relation, relatedBusinessEntity, parentItems, parent, jwtToken);
                        }
                       return Flux.fromIterable(related);
                    });
        } else {
            Relation relation = getParentChildRelation(ctx, parentBusinessEntityId, childBusinessEntityId);
            return loadItemsByRelationQuery(ctx, request, relation, relatedBusinessEntity, parentItems, parent, jwtToken);
        }
    }

    @Override
    @Measurable(context = "#ctx", type = MeasuredTaskType.ITEM_SERVICE_LOAD_MULTI_RELATED)
    public Flux<Item> loadAllMultiRootRelatedItems(ViewContext ctx,
                                                   ViewRequest request,
                                                   List<Item> rootItems,
                                                   String jwtToken) {

        // The root entity's query type decides which EntityId subclass each root item id is
        // wrapped in.
        BusinessEntity rootBe = ctx.getBusinessEntityMap().get(request.getRootEntityId());
        TbBusinessEntityQuery rootQuery = (TbBusinessEntityQuery) rootBe.getQuery();

        // Collecting into a set drops duplicate ids before the single batched request.
        Set<EntityId> rootIds = rootItems.stream().map(i -> toEntityId(rootQuery, i)).collect(Collectors.toSet());
        return tbClient.findMultiRootRelatedItems(request, ctx, rootIds, jwtToken);
    }

    /**
     * Takes each parent's cached children by parent id and skips parents with no entry. It keeps
     * only children whose type string equals the related query's type, and merges them into a set,
     * so a child cached under several parents appears once by Item equality.
     */
    private Set<Item> getRelatedItemsFromCtx(ViewContext ctx,
                                             List<Item> parents,
                                             BusinessEntity relatedBusinessEntity) {
        String relatedItemType = ((TbBusinessEntityQuery) relatedBusinessEntity.getQuery()).getType();

        return parents.stream()
                .map(item -> ctx.getParentToChildItemMap().get(item.getId()))
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(child -> relatedItemType.equals(child.getType()))
                .collect(Collectors.toSet());
    }

    /**
     * AssetId is the fallback, so every type other than DEVICE or CUSTOMER is wrapped as an asset.
     * For example, a DEVICE item with id X becomes DeviceId(X).
     */
    private EntityId toEntityId(TbBusinessEntityQuery beQuery, Item item) {
        EntityId entityId = new AssetId(item.getId());
        if (beQuery.getEntityType().equals(BusinessEntityType.DEVICE)) {
            entityId = new DeviceId(item.getId());
        } else if (beQuery.getEntityType().equals(BusinessEntityType.CUSTOMER)) {
            entityId = new CustomerId(item.getId());
        }
        return entityId;
    }

    private Flux<Item> loadItemsByRelationQuery(ViewContext ctx,
                                                ViewRequest request,
                                                Relation relation,
                                                BusinessEntity relatedBusinessEntity,
                                                Flux<Item> parentItems,
                                                BusinessEntity parent,
                                                String jwtToken) {
        TbRelationQuery relationQuery = (TbRelationQuery) relation.getQuery();

        TbBusinessEntityQuery query = (TbBusinessEntityQuery) relatedBusinessEntity.getQuery();

        // flatMap subscribes to the per-parent loads eagerly and merges their results, so the
        // output order is not tied to parent order.
        switch (query.getEntityType()) {
            case ASSET:
                return parentItems.flatMap(parentItem ->
                        assetService.loadRelatedAssets(parentItem.getId(), parent, request, ctx, relationQuery, relatedBusinessEntity, jwtToken)
                );
            case DEVICE:
                return parentItems.flatMap(parentItem ->
                        deviceService.loadRelatedDevices(parentItem.getId(), parent, request, ctx, relationQuery, relatedBusinessEntity, jwtToken)
                );
            case CUSTOMER:
                return parentItems.flatMap(parentItem ->
                        customerService.loadRelatedCustomers(parentItem.getId(), parent, request, ctx, relationQuery, relatedBusinessEntity, jwtToken)
                );
            default:
                throw new IllegalStateException("Unexpected BusinessEntityType [" + parent + "]");
        }
    }

    private Relation getParentChildRelation(ViewContext ctx,
                                            UUID parentBusinessEntityId,
                                            UUID childBusinessEntityId) {
        // The relation is stored in the parent node's adjacency map, keyed by the child node, so
        // only an edge from parent to child is found.
        RelationNode parentNode = ctx.getRelationGraph().getNodeById(parentBusinessEntityId);
        RelationNode childNode = ctx.getRelationGraph().getNodeById(childBusinessEntityId);
        Relation relation = parentNode.getAdjacentNodes().get(childNode);
        if (relation == null) {
            throw new IllegalStateException("Expected relation between nodes was not found");
        }
        return relation;
    }
}
