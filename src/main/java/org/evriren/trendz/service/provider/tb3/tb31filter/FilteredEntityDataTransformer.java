/*
 * Turns pages of entity-query results into devices, assets, customers or generic items. For each
 * entry it copies the name, type and label entity fields and merges client, server and shared
 * attributes into one string map, while the page counts are carried over from the source page. It
 * also trims a query down to the keys that the request's active runtime filters need and queues it
 * on the view context as a FilterOptionTask. Finally, it fills in tenant and customer ids on
 * existing devices and assets by reloading them by id in batches of 100, either blocking or as a
 * Flux.
 */
package org.evriren.trendz.service.provider.tb3.tb31filter;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.server.common.data.Customer;
import org.evriren.server.common.data.Device;
import org.evriren.server.common.data.asset.Asset;
import org.evriren.server.common.data.id.AssetId;
import org.evriren.server.common.data.id.CustomerId;
import org.evriren.server.common.data.id.DeviceId;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldQueryType;
import org.evriren.trendz.domain.definition.entity.field.TbBusinessEntityFieldQuery;
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.EnhancedAsset;
import org.evriren.trendz.domain.runtime.EnhancedCustomer;
import org.evriren.trendz.domain.runtime.EnhancedDevice;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.service.provider.TbRestDataSource;
import org.evriren.trendz.service.provider.tb3.FilterOptionTask;
import org.evriren.trendz.service.provider.tb3.PageData;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityData;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityDataQuery;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityKey;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityKeyType;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.TsValue;
import org.evriren.trendz.service.view.ViewContext;
import org.evriren.trendz.service.view.proto.ViewRequest;

import reactor.core.publisher.Flux;

@Component
public class FilteredEntityDataTransformer {

    /**
     * Only the four enrich methods use this, to reload devices and assets by id.
     */
    @Autowired
    private TbRestDataSource tbRestDataSource;

    /**
     * Keeps only entries whose id is a DeviceId, so the list can be shorter than the source page
     * while total pages, total elements and hasNext are copied unchanged from it.
     */
    public PageData<Device> entityToDevicePageData(PageData<EntityData> entityPageData) {
        List<Device> devices = entityPageData.getData().stream()
                .filter(ent -> ent.getEntityId() instanceof DeviceId)
                .map(ent -> {
                    EnhancedDevice device = new EnhancedDevice();
                    device.setId((DeviceId) ent.getEntityId());

                    // One map collects all three attribute scopes, so a key present in two scopes
                    // ends up as a single entry holding the value from whichever scope the latest
                    // map iterates last.
                    Map<String, String> attrMap = new ConcurrentHashMap<>();

                    for (Map.Entry<EntityKeyType, Map<String, TsValue>> entry : ent.getLatest().entrySet()) {
                        // Key types not listed here fall through the switch and are ignored.
                        switch (entry.getKey()) {
                            case ENTITY_FIELD:
                                Map<String, TsValue> entityFields = entry.getValue();
                                // A field the query did not return leaves that device property
                                // unset, for example label when only name and type were requested.
                                if (entityFields.containsKey("name")) {
                                    device.setName(entityFields.get("name").getValue());
                                }
                                if (entityFields.containsKey("type")) {
                                    device.setType(entityFields.get("type").getValue());
                                }
                                if (entityFields.containsKey("label")) {
                                    device.setLabel(entityFields.get("label").getValue());
                                }
                                break;
                            case CLIENT_ATTRIBUTE:
                            case SERVER_ATTRIBUTE:
                            case SHARED_ATTRIBUTE:
                                Map<String, TsValue> attrFields = entry.getValue();
                                for (Map.Entry<String, TsValue> valueEntry : attrFields.entrySet()) {
                                    attrMap.put(valueEntry.getKey(), valueEntry.getValue().getValue());
                                }
                                break;
                        }
                    }

                    // An entity with no attributes does not get an empty map set; its attributes
                    // property is left as constructed.
                    if (MapUtils.isNotEmpty(attrMap)) {
                        device.setAttributes(attrMap);
                    }

                    return device;
                }).collect(Collectors.toList());

        // The counts describe the unfiltered source page, not the filtered device list.
        PageData<Device> devicePageData = new PageData<>(devices, entityPageData.getTotalPages(), entityPageData.getTotalElements(), entityPageData.hasNext());

        return devicePageData;
    }

    /**
     * Same conversion as for devices, but keeps only entries whose id is an AssetId.
     */
    public PageData<Asset> entityToAssetPageData(PageData<EntityData> entityPageData) {
        List<Asset> assets = entityPageData.getData().stream()
                .filter(ent -> ent.getEntityId() instanceof AssetId)
                .map(ent -> {
                    EnhancedAsset asset = new EnhancedAsset();
                    asset.setId((AssetId) ent.getEntityId());

                    Map<String, String> attrMap = new ConcurrentHashMap<>();

                    for (Map.Entry<EntityKeyType, Map<String, TsValue>> entry : ent.getLatest().entrySet()) {
                        switch (entry.getKey()) {
                            case ENTITY_FIELD:
                                Map<String, TsValue> entityFields = entry.getValue();
                                if (entityFields.containsKey("name")) {
                                    asset.setName(entityFields.get("name").getValue());
                                }
                                if (entityFields.containsKey("type")) {
                                    asset.setType(entityFields.get("type").getValue());
                                }
                                if (entityFields.containsKey("label")) {
                                    asset.setLabel(entityFields.get("label").getValue());
                                }
                                break;
                            case CLIENT_ATTRIBUTE:
                            case SERVER_ATTRIBUTE:
                            case SHARED_ATTRIBUTE:
                                Map<String, TsValue> attrFields = entry.getValue();
                                for (Map.Entry<String, TsValue> valueEntry : attrFields.entrySet()) {
                                    attrMap.put(valueEntry.getKey(), valueEntry.getValue().getValue());
                                }
                                break;
                        }
                    }

                    if (MapUtils.isNotEmpty(attrMap)) {
                        asset.setAttributes(attrMap);
                    }

                    return asset;
                }).collect(Collectors.toList());

        PageData<Asset> assetPageData = new PageData<>(assets, entityPageData.getTotalPages(), entityPageData.getTotalElements(), entityPageData.hasNext());

        return assetPageData;
    }

    /**
     * Entries whose id is not a CustomerId become null and are dropped by the nonNull filter
     * afterwards. The result is the same as filtering first, and the page counts still come from
     * the source page.
     */
    public PageData<Customer> entityToCustomerPageData(PageData<EntityData> entityPageData) {
        List<Customer> customers = entityPageData.getData().stream()
                .map(ent -> {
                    if (!(ent.getEntityId() instanceof CustomerId)) {
                        return null;
                    }
                    EnhancedCustomer customer = new EnhancedCustomer();
                    customer.setId((CustomerId) ent.getEntityId());

                    Map<String, String> attrMap = new ConcurrentHashMap<>();

                    for (Map.Entry<EntityKeyType, Map<String, TsValue>> entry : ent.getLatest().entrySet()) {
                        switch (entry.getKey()) {
                            case ENTITY_FIELD:
                                Map<String, TsValue> entityFields = entry.getValue();
                                if (entityFields.containsKey("name")) {
                                    // The name entity field becomes the customer title, and the
                                    // type and label fields are not read for customers.
                                    customer.setTitle(entityFields.get("name").getValue());
                                }
                                break;
                            case CLIENT_ATTRIBUTE:
                            case SERVER_ATTRIBUTE:
                            case SHARED_ATTRIBUTE:
                                Map<String, TsValue> attrFields = entry.getValue();
                                for (Map.Entry<String, TsValue> valueEntry : attrFields.entrySet()) {
                                    attrMap.put(valueEntry.getKey(), valueEntry.getValue().getValue());
                                }
                                break;
                        }
                    }

                    if (MapUtils.isNotEmpty(attrMap)) {
                        customer.setAttributes(attrMap);
                    }

                    return customer;
                }).filter(Objects::nonNull).collect(Collectors.toList());

        PageData<Customer> customersPageData;
        customersPageData = new PageData<>(customers, entityPageData.getTotalPages(), entityPageData.getTotalElements(), entityPageData.hasNext());

        return customersPageData;
    }

    /**
     * Unlike the typed converters, this accepts every entry whatever its id type and builds an
     * Item from the raw UUID of its id.
     */
    public PageData<Item> entityToItemPageData(PageData<EntityData> entityPageData) {
        List<Item> items = entityPageData.getData().stream().map(ent -> {
            String name = null;
            String label = null;
            String type = null;
            UUID parentId = null;

            Map<String, String> attrMap = new ConcurrentHashMap<>();

            for (Map.Entry<EntityKeyType, Map<String, TsValue>> entry : ent.getLatest().entrySet()) {
                switch (entry.getKey()) {
                    case ENTITY_FIELD:
                        Map<String, TsValue> entityFields = entry.getValue();
                        if (entityFields.containsKey("name")) {
                            name = entityFields.get("name").getValue();
                        }
                        if (entityFields.containsKey("label")) {
                            label = entityFields.get("label").getValue();
                        }
                        if (entityFields.containsKey("type")) {
                            type = entityFields.get("type").getValue();
                        }
                        if (entityFields.containsKey("parentId")) {
                            // UUID.fromString throws IllegalArgumentException on a malformed
                            // value, which aborts the conversion of the whole page.
                            parentId = UUID.fromString(entityFields.get("parentId").getValue());
                        }
                        break;
                    case CLIENT_ATTRIBUTE:
                    case SERVER_ATTRIBUTE:
                    case SHARED_ATTRIBUTE:
                        Map<String, TsValue> attrFields = entry.getValue();
                        for (Map.Entry<String, TsValue> valueEntry : attrFields.entrySet()) {
                            attrMap.put(valueEntry.getKey(), valueEntry.getValue().getValue());
                        }
                        break;
                }
            }
            Item item = new Item(ent.getEntityId().getId(),
                    parentId,
                    null,
                    name,
                    label
            );
            // Type is set after construction because the Item constructor used here takes only the
            // id, parent id, a null third argument, name and label.
            item.setType(type);

            if (MapUtils.isNotEmpty(attrMap)) {
                item.setAttributes(attrMap);
            }

            return item;

        }).collect(Collectors.toList());

        PageData<Item> itemPageData = new PageData<>(items, entityPageData.getTotalPages(), entityPageData.getTotalElements(), entityPageData.hasNext());

        return itemPageData;
    }

    /**
     * Does nothing when the request is null. Otherwise it follows ids from entity fields to view
     * fields to runtime filters and back to entity fields. Example: entity fields A and B, view
     * fields v1 pointing at A and v2 pointing at C, and non-blank filters on v1 and v2. Only v1
     * belongs to this entity, so only its filter survives and A is the one required entity field.
     */
    public void fetchFilterValues(ViewContext ctx, ViewRequest request, BusinessEntity businessEntity, EntityDataQuery originalQuery) {
        if (request != null) {

            Set<UUID> entityFieldIds = businessEntity.getFields().stream()
                    .map(BusinessEntityField::getId)
                    .collect(Collectors.toSet());

            Set<ViewField> viewFields = request.getFields().stream()
                    .filter(f -> entityFieldIds.contains(f.getEntityFieldId()))
                    .collect(Collectors.toSet());

            Set<UUID> viewfieldIds = viewFields.stream()
                    .map(ViewField::getId)
                    .collect(Collectors.toSet());

            // Blank filters are skipped, so a request whose filters are all blank queues no task.
            List<RuntimeFilterField> refetchFields = request.getRuntimeFilters().stream()
                    .filter(f -> !f.isBlankFilter())
                    .filter(f -> viewfieldIds.contains(f.getViewFieldId()))
                    .collect(Collectors.toList());

            Set<UUID> requiredViewFieldIds = refetchFields.stream()
                    .map(RuntimeFilterField::getViewFieldId)
                    .collect(Collectors.toSet());

            Set<UUID> requiredEntityFieldIds = viewFields.stream()
                    .filter(vf -> requiredViewFieldIds.contains(vf.getId()))
                    .map(ViewField::getEntityFieldId)
                    .collect(Collectors.toSet());

            Set<BusinessEntityField> requiredEntityFields = businessEntity.getFields().stream()
                    .filter(bef -> requiredEntityFieldIds.contains(bef.getId()))
                    .collect(Collectors.toSet());

            // Only when some filter remains is the passed query changed, and it is changed in
            // place: the caller's object itself is altered and queued, not a copy. With its key
            // filters cleared, the queried values are no longer restricted by them.
            if (!refetchFields.isEmpty()) {
                originalQuery.getKeyFilters().clear();

                // The filtered keys are collected first because the same collection is cleared and
                // refilled next. Passing through a Set does not keep the original order.
                Set<EntityKey> filteredLatest = originalQuery.getLatestValues().stream()
                        .filter(ek -> isFiltered(ek, requiredEntityFields))
                        .collect(Collectors.toSet());
                originalQuery.getLatestValues().clear();
                originalQuery.getLatestValues().addAll(filteredLatest);

                Set<EntityKey> filteredEntityKeys = originalQuery.getEntityFields().stream()
                        .filter(ek -> isFiltered(ek, requiredEntityFields))
                        .collect(Collectors.toSet());
                originalQuery.getEntityFields().clear();
                originalQuery.getEntityFields().addAll(filteredEntityKeys);

                // Queues the trimmed query together with its entity on the context's filter option
                // task list.
                ctx.getFieldFilterOptionTasks().add(new FilterOptionTask(originalQuery, businessEntity));
            }

        }
    }

    /**
     * Keeps a key only if some required field asks for it. For entity fields, only id, name and
     * label can match, each through the field's query type, so other entity-field keys such as
     * type return false. Attribute keys match when a field's query has the scope string for that
     * key type and the same key name.
     */
    private boolean isFiltered(EntityKey entityKey, Set<BusinessEntityField> requiredEntityFields) {
        switch (entityKey.getType()) {
            case ENTITY_FIELD:
                if (entityKey.getKey().equals("id"))
                    return requiredEntityFields.stream().anyMatch(ef -> FieldQueryType.ENTITY_ID.equals(ef.getQuery().getQueryType()));
                if (entityKey.getKey().equals("name"))
                    return requiredEntityFields.stream().anyMatch(ef -> FieldQueryType.ENTITY_NAME.equals(ef.getQuery().getQueryType()));
                if (entityKey.getKey().equals("label"))
                    return requiredEntityFields.stream().anyMatch(ef -> FieldQueryType.ENTITY_LABEL.equals(ef.getQuery().getQueryType()));
                // An entity-field key other than id, name or label leaves the switch here and
                // reaches the final false.
                break;
            case CLIENT_ATTRIBUTE:
                return requiredEntityFields.stream()
                        .anyMatch(ef -> {
                            // This assumes every required field checked before a match carries a
                            // TbBusinessEntityFieldQuery; any other query type throws
                            // ClassCastException here.
                            TbBusinessEntityFieldQuery query = (TbBusinessEntityFieldQuery) ef.getQuery();
                            return "CLIENT_SCOPE".equals(query.getScope()) && entityKey.getKey().equals(query.getKey());
                        });
            case SERVER_ATTRIBUTE:
                return requiredEntityFields.stream()
                        .anyMatch(ef -> {
                            TbBusinessEntityFieldQuery query = (TbBusinessEntityFieldQuery) ef.getQuery();
                            return "SERVER_SCOPE".equals(query.getScope()) && entityKey.getKey().equals(query.getKey());
                        });
            case SHARED_ATTRIBUTE:
                return requiredEntityFields.stream()
                        .anyMatch(ef -> {
                            TbBusinessEntityFieldQuery query = (TbBusinessEntityFieldQuery) ef.getQuery();
                            return "SHARED_SCOPE".equals(query.getScope()) && entityKey.getKey().equals(query.getKey());
                        });
        }
        // Key types with no case, and unmatched entity-field keys, are never kept.
        return false;
    }

    /**
     * Splits the assets into batches of 100 (250 assets give 100, 100 and 50), loads each batch by
     * id, and copies tenant and customer id onto the matching input objects in place. flatMap may
     * run the batches concurrently. Nothing is loaded until the Flux is subscribed.
     */
    public Flux<Asset> enrichAssetsWithCustomerIdAsync(ViewContext ctx, Set<Asset> assets, String jwtToken) {
        Flux<List<Asset>> listFlux = Flux.fromIterable(Lists.partition(Lists.newArrayList(assets), 100));
        // collectList waits for every batch to finish, then the Flux emits the original input
        // assets rather than the loaded copies, so each one is already updated when emitted.
        Flux<Asset> assetFlux = listFlux.flatMap(
                list -> {
                    // toMap requires distinct ids within a batch, and a duplicate id throws
                    // IllegalStateException.
                    Map<UUID, Asset> assetMap = list.stream().collect(Collectors.toMap(Asset::getUuidId, d -> d));
                    return tbRestDataSource.loadAssetsByIdsAsync(ctx, assetMap.keySet(), jwtToken)
                            .flatMapIterable(l -> l)
                            .doOnNext(d -> {
                                Asset dd = assetMap.get(d.getUuidId());
                                // Loaded assets that were not requested are skipped, and requested
                                // assets the source does not return keep their previous tenant and
                                // customer ids.
                                if (dd != null) {
                                    dd.setTenantId(d.getTenantId());
                                    dd.setCustomerId(d.getCustomerId());
                                }
                            });
                }).collectList().flatMapIterable(l -> assets);
        return assetFlux;
    }

    /**
     * Blocking version of the async method: the batches of 100 are loaded one after another, and
     * results are visible only through the mutated input assets.
     */
    public void enrichAssetsWithCustomerId(ViewContext ctx, Set<Asset> assets, String jwtToken) {
        for (List<Asset> list : Lists.partition(Lists.newArrayList(assets), 100)) {
            Map<UUID, Asset> assetMap = list.stream().collect(Collectors.toMap(Asset::getUuidId, d -> d));
            List<Asset> assetsWithCustomer = tbRestDataSource.loadAssetsByIds(ctx, assetMap.keySet(), jwtToken);
            for (Asset asset : assetsWithCustomer) {
                Asset aa = assetMap.get(asset.getUuidId());
                if (aa != null) {
                    aa.setTenantId(asset.getTenantId());
                    aa.setCustomerId(asset.getCustomerId());
                }
            }
        }
    }

    /**
     * Device counterpart of enrichAssetsWithCustomerIdAsync, with the same batching, in-place
     * updates, and emission of the original devices once all batches complete.
     */
    public Flux<Device> enrichDevicesWithCustomerIdAsync(ViewContext ctx, Set<Device> devices, String jwtToken) {
        Flux<List<Device>> listFlux = Flux.fromIterable(Lists.partition(Lists.newArrayList(devices), 100));
        Flux<Device> deviceFlux = listFlux.flatMap(
                list -> {
                    Map<UUID, Device> deviceMap = list.stream().collect(Collectors.toMap(Device::getUuidId, d -> d));
                    return tbRestDataSource.loadDevicesByIdsAsync(ctx, deviceMap.keySet(), jwtToken)
                            .flatMapIterable(l -> l)
                            .doOnNext(d -> {
                                Device dd = deviceMap.get(d.getUuidId());
                                if (dd != null) {
                                    dd.setTenantId(d.getTenantId());
                                    dd.setCustomerId(d.getCustomerId());
                                }
                            });
                }).collectList().flatMapIterable(l -> devices);
        return deviceFlux;
    }

    /**
     * Device counterpart of enrichAssetsWithCustomerId: it loads each batch of 100 in turn and
     * updates the given devices in place.
     */
    public void enrichDevicesWithCustomerId(ViewContext ctx, Set<Device> devices, String jwtToken) {
        for (List<Device> list : Lists.partition(Lists.newArrayList(devices), 100)) {
            Map<UUID, Device> deviceMap = list.stream().collect(Collectors.toMap(Device::getUuidId, d -> d));
            List<Device> devicesWithCustomer = tbRestDataSource.loadDevicesByIds(ctx, deviceMap.keySet(), jwtToken);
            for (Device device : devicesWithCustomer) {
                Device dd = deviceMap.get(device.getUuidId());
                if (dd != null) {
                    dd.setTenantId(device.getTenantId());
                    dd.setCustomerId(device.getCustomerId());
                }
            }
        }
    }

}
