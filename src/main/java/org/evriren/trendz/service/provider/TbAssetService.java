/*
 * Loads assets through TbRestDataSource and turns each into an Item. The three reactive loaders
 * work by type, by type and customer, and by relation to a parent. All three end in map, which
 * fills id, owner, name and label and attaches attributes when the asset is an EnhancedAsset. Only
 * the relation loader sets the parent id. Two blocking methods return the asset types, and the
 * assets of one type, as sets.
 */
package org.evriren.trendz.service.provider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.server.common.data.EntitySubtype;
import org.evriren.server.common.data.asset.Asset;
import org.evriren.server.common.data.id.AssetId;
import org.evriren.server.common.data.id.CustomerId;
import org.evriren.server.common.data.id.DeviceId;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.BusinessEntityType;
import org.evriren.trendz.domain.definition.entity.TbBusinessEntityQuery;
import org.evriren.trendz.domain.definition.entity.relation.TbRelationQuery;
import org.evriren.trendz.domain.runtime.EnhancedAsset;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.view.ViewContext;
import org.evriren.trendz.service.view.proto.ViewRequest;

import reactor.core.publisher.Flux;

@Component
public class TbAssetService {

    @Autowired private TbRestDataSource tbClient;

    public Flux<Item> loadAssets(TbBusinessEntityQuery query, BusinessEntity businessEntity, ViewRequest request, ViewContext ctx, String jwtToken) {
        Flux<Asset> assets = tbClient.loadAssetsByType(businessEntity, request, ctx, query.getType(), jwtToken);
        return map(assets, null);
    }

    public Flux<Item> loadCustomerAssets(TbBusinessEntityQuery query, BusinessEntity businessEntity, ViewRequest request, ViewContext ctx, JwtSecurityUser secUser, String jwtToken) {
        Flux<Asset> assets = tbClient.loadAssetsByTypeAndCustomer(businessEntity, request, ctx, query.getType(), secUser, jwtToken);
        return map(assets, null);
    }

    /**
     * The related entity's type comes from its own query, and the parent's entity type from the
     * parent's query.
     */
    public Flux<Item> loadRelatedAssets(UUID parentId, BusinessEntity parentEntity, ViewRequest request, ViewContext ctx, TbRelationQuery relationQuery, BusinessEntity relatedBusinessEntity, String jwtToken) {
        TbBusinessEntityQuery entityQuery = (TbBusinessEntityQuery) relatedBusinessEntity.getQuery();
        TbBusinessEntityQuery query = (TbBusinessEntityQuery) parentEntity.getQuery();
        // The parent id is typed from the parent's entity type: DEVICE gives DeviceId, CUSTOMER
        // gives CustomerId, and any other type stays AssetId.
        EntityId parent = new AssetId(parentId);
        if (query.getEntityType().equals(BusinessEntityType.DEVICE)) {
            parent = new DeviceId(parentId);
        } else if (query.getEntityType().equals(BusinessEntityType.CUSTOMER)) {
            parent = new CustomerId(parentId);
        }
        Flux<Asset> relatedAssets = tbClient.findRelatedAssets(relatedBusinessEntity, request, ctx, relationQuery, entityQuery.getType(), parent, jwtToken);
        return map(relatedAssets, parentId);
    }

    public Set<String> loadAssetTypes(String jwtToken) {
        // Blocks until all types arrive and keeps only the distinct type names.
        return tbClient.loadAssetTypes(null, jwtToken).collectList().block().stream().map(EntitySubtype::getType).collect(Collectors.toSet());
    }

    public Set<Asset> loadAssetByType(String type, String jwtToken) {
        // Passes null for the business entity, request and context, and blocks. The set drops
        // assets that are equal under Asset's equality.
        List<Asset> assetList = tbClient.loadAssetsByType(null, null, null, type, jwtToken).collectList().block();
        return new HashSet<>(assetList);
    }

    private Flux<Item> map(Flux<Asset> assets, UUID parent) {
        return assets.map(d -> {
            // Owner is null when the asset has no owner id.
            UUID ownerId = d.getOwnerId() != null ? d.getOwnerId().getId() : null;
            // parent is null for the type-based loaders and the parent UUID for related assets.
            Item item = new Item(d.getUuidId(), parent, ownerId, d.getName(), d.getLabel());
            if (d instanceof EnhancedAsset) {
                item.setAttributes(((EnhancedAsset) d).getAttributes());
            }
            return item;
        });
    }
}
