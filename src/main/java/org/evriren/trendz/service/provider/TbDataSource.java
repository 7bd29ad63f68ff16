/*
 * Declares the reads the view layer makes against the remote platform: related and typed entity
 * lookups, lookups by id, entity types, attributes, and historical and latest telemetry. Return
 * types mix reactive Flux and Mono, which do their work only when subscribed, with Set and List
 * results that are complete when the call returns. Every method except loadTelemetry takes the
 * caller's JWT.
 */
package org.evriren.trendz.service.provider;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.evriren.server.common.data.Customer;
import org.evriren.server.common.data.Device;
import org.evriren.server.common.data.EntitySubtype;
import org.evriren.server.common.data.asset.Asset;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.relation.TbRelationQuery;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.security.JwtSecUser;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityDataQuery;
import org.evriren.trendz.service.view.ViewContext;
import org.evriren.trendz.service.view.proto.ViewRequest;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface TbDataSource {

    /**
     * The three related-entity lookups share one shape: definition, request and view context, plus
     * a relation query anchored at an entity type and id, returning a Flux.
     */
    Flux<Device> findRelatedDevices(BusinessEntity definition, ViewRequest viewRequest, ViewContext viewContext,
                                    TbRelationQuery relationQuery, String assetType, EntityId assetId,
                                    String jwtToken);

    Flux<Asset> findRelatedAssets(BusinessEntity definition, ViewRequest viewRequest, ViewContext viewContext,
                                  TbRelationQuery relationQuery, String assetType, EntityId assetId, String jwtToken);

    Flux<Customer> findRelatedCustomers(BusinessEntity definition, ViewRequest viewRequest, ViewContext viewContext,
                                              TbRelationQuery relationQuery, String entityType,
                                              EntityId entityId, String jwtToken);

    /**
     * The ByTypeAndCustomer variant also takes the security user; both return a Set rather than a
     * stream.
     */
    Set<Asset> loadAssetsByType(BusinessEntity definition, ViewRequest viewRequest,
                                ViewContext viewContext, String assetType, String jwtToken);

    Set<Asset> loadAssetsByTypeAndCustomer(BusinessEntity definition, ViewRequest viewRequest,
                                           ViewContext viewContext, String assetType,
                                           JwtSecUser secUser, String jwtToken);

    /**
     * The device lookups by type return a Flux, unlike the asset lookups by type, which return a
     * Set.
     */
    Flux<Device> loadDevicesByType(BusinessEntity definition, ViewRequest viewRequest,
                                   ViewContext viewContext, String deviceType,
                                   String jwtToken);

    Flux<Device> loadDevicesByTypeAndCustomer(BusinessEntity definition, ViewRequest viewRequest,
                                              ViewContext viewContext, String deviceType,
                                              JwtSecUser secUser, String jwtToken);

    /**
     * Customer loading takes the security user and returns a Set.
     */
    Set<Customer> loadCustomers(BusinessEntity definition, ViewRequest viewRequest,
                                              ViewContext viewContext, JwtSecUser secUser, String jwtToken);

    /**
     * There are two forms of the device-by-id lookup: a Mono that must be subscribed, and a List
     * returned directly.
     */
    Mono<List<Device>> loadDevicesByIdsAsync(Set<UUID> deviceIds, String jwtToken);

    List<Device> loadDevicesByIds(Set<UUID> deviceIds, String jwtToken);

    List<Asset> loadAssetsByIds(Set<UUID> assetIds, String jwtToken);

    /**
     * Keys are passed as one String, and the result is a Mono of a map from string to TsData
     * lists. This is the only method here without a token parameter.
     */
    Mono<Map<String, List<TsData>>> loadTelemetry(String entityType, UUID id, String keys, long startTs, long endTs,
                                                  long interval, String agg, int limit, String order);

    Set<Item> loadItemsByQuery(EntityDataQuery entityDataQuery, String jwtToken);

    /**
     * Asset and device types are returned as lists of EntitySubtype.
     */
    List<EntitySubtype> loadAssetTypes(String jwtToken);

    List<EntitySubtype> loadDeviceTypes(String jwtToken);

    /**
     * Reads one attribute key in one scope of a given entity as a Flux.
     */
    Flux<AttributeData> loadAttribute(String entityType, UUID entityId, String scope, String key, String jwtToken);

    /**
     * Returns the same map shape as loadTelemetry, but takes no time range, interval, aggregation,
     * limit or order.
     */
    Mono<Map<String, List<TsData>>> loadLatestTelemetry(String entityType, UUID entityId, String keys, String jwtToken);
}
