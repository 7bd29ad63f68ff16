/*
 * Turns device lists fetched through TbRestDataSource into Item records. Three loaders fetch
 * devices in different ways: by type, by type and customer, or by relation to a parent entity. All
 * three pass the results through the private map, which copies each device's id, owner, name,
 * label and, for enhanced devices, attributes. Two blocking helpers return device type names and
 * device sets outside the reactive flow. The only state is the injected client.
 */
package org.evriren.trendz.service.provider;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.server.common.data.Device;
import org.evriren.server.common.data.EntitySubtype;
import org.evriren.server.common.data.id.AssetId;
import org.evriren.server.common.data.id.CustomerId;
import org.evriren.server.common.data.id.DeviceId;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.BusinessEntityType;
import org.evriren.trendz.domain.definition.entity.TbBusinessEntityQuery;
import org.evriren.trendz.domain.definition.entity.relation.TbRelationQuery;
import org.evriren.trendz.domain.runtime.EnhancedDevice;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.view.ViewContext;
import org.evriren.trendz.service.view.proto.ViewRequest;

import reactor.core.publisher.Flux;

@Component
public class TbDeviceService {

    @Autowired
    private TbRestDataSource tbClient;

    public Flux<Item> loadDevices(TbBusinessEntityQuery query, BusinessEntity businessEntity,
                                  ViewRequest request, ViewContext ctx,  String jwtToken) {
        var devices = tbClient.loadDevicesByType(businessEntity, request, ctx, query.getType(), jwtToken);
        // Devices loaded by type have no parent, so each item's parent id is null.
        return map(devices, null);
    }

    public Flux<Item> loadCustomerDevices(TbBusinessEntityQuery query, BusinessEntity businessEntity,
                                          ViewRequest request, ViewContext ctx,  JwtSecurityUser secUser,
                                          String jwtToken) {
        var devices = tbClient.loadDevicesByTypeAndCustomer(businessEntity, request, ctx, query.getType(), secUser, jwtToken);
        return map(devices, null);
    }

    public Flux<Item> loadRelatedDevices(UUID parentId, BusinessEntity parentEntity, ViewRequest request,
                                       ViewContext ctx, TbRelationQuery relationQuery,
                                       BusinessEntity relatedBusinessEntity, String jwtToken) {
        // Both queries are cast to TbBusinessEntityQuery, so a business entity holding any other
        // query type fails here with ClassCastException.
        TbBusinessEntityQuery entityQuery = (TbBusinessEntityQuery) relatedBusinessEntity.getQuery();
        TbBusinessEntityQuery query = (TbBusinessEntityQuery) parentEntity.getQuery();
        // parent is treated as an asset unless its entity type says otherwise
        EntityId parent = new AssetId(parentId);
        // getEntityType must not be null, because equals is called on it; for example, a parent
        // whose type is CUSTOMER gets a CustomerId wrapping the same UUID.
        if (query.getEntityType().equals(BusinessEntityType.DEVICE)) {
            parent = new DeviceId(parentId);
        } else if (query.getEntityType().equals(BusinessEntityType.CUSTOMER)) {
            parent = new CustomerId(parentId);
        }
        var relatedDevices = tbClient.findRelatedDevices(relatedBusinessEntity, request, ctx,
                relationQuery, entityQuery.getType(), parent, jwtToken);
        // Unlike the type loaders, related items keep parentId, so each item points back to the
        // entity it was found under.
        return map(relatedDevices, parentId);
    }

    public Set<String> loadDeviceTypes(String jwtToken) {
        // block() waits for the whole type stream, and duplicate type names collapse into one
        // entry; an empty stream gives an empty set, since collectList emits an empty list.
        return tbClient.loadDeviceTypes(null, jwtToken)
                .collectList()
                .block()
                .stream()
                .map(EntitySubtype::getType)
                .collect(Collectors.toSet());
    }

    public Set<Device> loadDeviceByType(String type, String jwtToken) {
        // Passing null for entity, request and context fetches by type alone, and the HashSet
        // drops devices that are equal to one another.
        return tbClient.loadDevicesByType(null, null, null, type, jwtToken)
                .collectList()
                .map(Sets::newHashSet)
                .block();
    }

    private Flux<Item> map(Flux<Device> devices, UUID parent) {
        return devices
                .map(d -> {
                    // A device without an owner id gets a null owner on its item instead of
                    // failing.
                    UUID ownerId = d.getOwnerId() != null ? d.getOwnerId().getId() : null;
                    Item item = new Item(d.getUuidId(), parent, ownerId, d.getName(), d.getLabel());
                    // Only an EnhancedDevice carries attributes; items made from plain devices
                    // keep their attributes unset.
                    if (d instanceof EnhancedDevice) {
                        item.setAttributes(((EnhancedDevice) d).getAttributes());
                    }
                    return item;
                });
    }

}
