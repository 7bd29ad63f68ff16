/*
 * Loads tenants and customers through TbRestDataSource and converts them into Items. A tenant
 * becomes an Item with only id and name. Customers from the plain and relation-based loaders pass
 * through mapCustomerToItem, which adds the owner, the parent id for related customers, and the
 * attributes of an EnhancedCustomer. Label is left null for both tenants and customers.
 */
package org.evriren.trendz.service.provider;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.server.common.data.Customer;
import org.evriren.server.common.data.Tenant;
import org.evriren.server.common.data.id.AssetId;
import org.evriren.server.common.data.id.CustomerId;
import org.evriren.server.common.data.id.DeviceId;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.BusinessEntityType;
import org.evriren.trendz.domain.definition.entity.TbBusinessEntityQuery;
import org.evriren.trendz.domain.definition.entity.relation.TbRelationQuery;
import org.evriren.trendz.domain.runtime.EnhancedCustomer;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.view.ViewContext;
import org.evriren.trendz.service.view.proto.ViewRequest;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Component
public class TbCustomerService {

    private static final Logger log = LoggerFactory.getLogger(TbCustomerService.class);

    @Autowired private TbRestDataSource tbClient;

    public Mono<Item> loadTenant(UUID tenantId, String jwtToken) {
        // An empty Mono from the data source stays empty, since map runs only on a value.
        return tbClient.loadTenantById(tenantId, jwtToken).map(this::mapTenantToItem);
    }

    public Flux<Item> loadCustomers(BusinessEntity businessEntity, ViewRequest request, ViewContext ctx, JwtSecurityUser secUser, String jwtToken) {
        // No parent id is set, as these customers are not loaded through a relation.
        return tbClient.loadCustomers(businessEntity, request, ctx, secUser, jwtToken).map(customer -> mapCustomerToItem(customer, null));
    }

    public Flux<Item> loadRelatedCustomers(UUID parentId, BusinessEntity parentEntity, ViewRequest request, ViewContext ctx, TbRelationQuery relationQuery, BusinessEntity relatedBusinessEntity, String jwtToken) {
        TbBusinessEntityQuery entityQuery = (TbBusinessEntityQuery) relatedBusinessEntity.getQuery();
        TbBusinessEntityQuery query = (TbBusinessEntityQuery) parentEntity.getQuery();
        // Uses the same parent typing as for related assets: DEVICE gives DeviceId, CUSTOMER gives
        // CustomerId, and anything else AssetId.
        EntityId parent = new AssetId(parentId);
        if (query.getEntityType().equals(BusinessEntityType.DEVICE)) {
            parent = new DeviceId(parentId);
        } else if (query.getEntityType().equals(BusinessEntityType.CUSTOMER)) {
            parent = new CustomerId(parentId);
        }
        return tbClient.findRelatedCustomers(relatedBusinessEntity, request, ctx, relationQuery, entityQuery.getType(), parent, jwtToken)
                .map(customer -> mapCustomerToItem(customer, parentId));
    }

    private Item mapTenantToItem(Tenant tenant) {
        return Item.builder()
                .id(tenant.getUuidId())
                .parentId(null)
                .ownerId(null)
                .name(tenant.getName())
                .label(null)
                .build();
    }

    private Item mapCustomerToItem(Customer customer, UUID parentId) {
        // A customer without an owner id gets a null owner.
        UUID ownerId = customer.getOwnerId() != null ? customer.getOwnerId().getId() : null;
        Item item = Item.builder()
                .id(customer.getUuidId())
                .parentId(parentId)
                .ownerId(ownerId)
                .name(customer.getName())
                .label(null)
                .build();
        // Only an EnhancedCustomer carries attributes; for a plain customer the item's attributes
        // are left unset.
        if (customer instanceof EnhancedCustomer) {
            item.setAttributes(((EnhancedCustomer) customer).getAttributes());
        }
        return item;
    }


}
