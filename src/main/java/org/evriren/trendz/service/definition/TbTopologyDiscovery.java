/*
 * Builds a tenant's business entity model from its assets and devices, fetched through the
 * platform REST services. Each asset type and each device type with at least one member becomes
 * one entity. Its fields are the built-in ID, name, label and owner columns, plus every attribute
 * and telemetry key found on a sample of the members. discoverTopology runs the steps in a fixed
 * order: asset schema, device schema, field id linking, relation discovery, string option lists
 * and finally owner name options. A DiscoveryCtx shared by all steps gathers sample string values
 * and owner ids per field, and these become options at the end, while InitStatus counters are
 * written to a per-tenant cache after every change.
 */
package org.evriren.trendz.service.definition;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Component;
import org.evriren.server.common.data.Customer;
import org.evriren.server.common.data.Device;
import org.evriren.server.common.data.EntityType;
import org.evriren.server.common.data.asset.Asset;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.server.common.data.id.IdBased;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.domain.InitStatus;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.BusinessEntityType;
import org.evriren.trendz.domain.definition.entity.TbBusinessEntityQuery;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldQueryType;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.entity.field.TbBusinessEntityFieldQuery;
import org.evriren.trendz.service.provider.TbAssetService;
import org.evriren.trendz.service.provider.TbCustomerService;
import org.evriren.trendz.service.provider.TbDeviceService;
import org.evriren.trendz.service.provider.TbRestDataSource;
import org.evriren.trendz.service.provider.cache.CacheConfigurationName;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.function.Tuples;

@Component
public class TbTopologyDiscovery implements TopologyDiscovery {

    private final static Logger log = LoggerFactory.getLogger(TbTopologyDiscovery.class);

    @Autowired
    private TbRelationDiscovery relationDiscovery;

    @Autowired
    private TbAssetService assetService;

    @Autowired
    private TbDeviceService deviceService;

    @Autowired
    private TbCustomerService customerService;

    @Autowired
    private TbRestDataSource apiClient;

    @Autowired
    private CacheManager cacheManager;

    /**
     * Looked up once in init and written after every status change, keyed by the tenant's UUID and
     * holding the same InitStatus object each time.
     */
    private Cache tenantInitStatusCache;

    @PostConstruct
    public void init() {
        // Done after injection because the autowired cacheManager field is not yet set while the
        // constructor runs.
        tenantInitStatusCache = cacheManager.getCache(CacheConfigurationName.tenantInitStatusCacheName.getValue());
    }

    /**
     * Runs synchronously: each stage blocks on its reactive calls, so the returned list already
     * has its fields and their options set.
     */
    @Override
    public List<BusinessEntity> discoverTopology(DiscoverConfig discoverConfig, InitStatus status, String jwtToken, TenantId tenantId) {
        log.info("Start New Topology Discovery");
        long startTs = System.currentTimeMillis();

        // Collects per-field string values and owner ids during both schema passes; they are read
        // back only after relation discovery.
        DiscoveryCtx ctx = new DiscoveryCtx();

        List<BusinessEntity> businessEntities = Lists.newArrayList();

        // Asset entities come first in the list, then device entities; status counters are added
        // to whatever the passed InitStatus already holds.
        businessEntities.addAll(
                fetchAssetSchema(discoverConfig, status, ctx, jwtToken, tenantId)
        );
        businessEntities.addAll(
                fetchDeviceSchema(discoverConfig, status, ctx, jwtToken, tenantId)
        );

        // Gives every field a fresh id, replacing the one from buildField, and links it to its
        // entity before the list is handed to relation discovery.
        businessEntities.forEach(be -> {
            be.getFields().forEach(f -> {
                f.setId(TimeStampUUIDGenerator.generateId());
                f.setBusinessEntityId(be.getId());
            });
        });

        // Entity and field ids must already be set here, which is why the linking loop runs first.
        relationDiscovery.discoverRelations(businessEntities, discoverConfig, status, jwtToken, tenantId);


        // Caps each field's options at the first 100 values in the collection's iteration order; a
        // name field with 250 distinct asset names keeps 100 of them.
        for( Map.Entry<BusinessEntityField, Collection<String>> entry : ctx.getStrFieldValues().asMap().entrySet()){
            entry.getKey().setOptions( Sets.newHashSet(Iterables.limit(entry.getValue(), 100)) );
        }

        // Owner fields get their options here, as customer names, because buildField and the loops
        // above keep owner ids apart from string values.
        processOwners(ctx, jwtToken);

        long endTs = System.currentTimeMillis();
        log.info("Discovered topology has {} business entities. Found in {} ms", businessEntities.size(), endTs - startTs);
        return businessEntities;
    }

    /**
     * Produces one entity per non-ignored asset type that has at least one asset; types without
     * assets still raise the type and detected counters but add no entity.
     */
    private List<BusinessEntity> fetchAssetSchema(DiscoverConfig discoverConfig, InitStatus status, DiscoveryCtx ctx, String jwtToken, TenantId tenantId) {
        status.setCurrentState("Discover assets");
        tenantInitStatusCache.put(tenantId.getId(), status);

        List<BusinessEntity> businessEntities = Lists.newArrayList();
        Set<String> assetTypes = assetService.loadAssetTypes(jwtToken)
                .stream()
                .filter(this::isNotIgnorableAssetType)
                .collect(Collectors.toSet());
        log.info("Found asset types {}", assetTypes);
        // Adds to the existing counter instead of setting it, so totals build up across passes
        // sharing the status object.
        status.setAssetTypes(status.getAssetTypes() + assetTypes.size());
        tenantInitStatusCache.put(tenantId.getId(), status);

        for (String assetType : assetTypes) {
            Set<Asset> assets = assetService.loadAssetByType(assetType, jwtToken);
            // Detected counts every loaded asset; the analyzed counter below also adds the full
            // count, even when only a sample is inspected.
            status.setAssetsDetected(status.getAssetsDetected() + assets.size());
            tenantInitStatusCache.put(tenantId.getId(), status);
            log.info("Load {} assets for type {}", assets.size(), assetType);

            if (CollectionUtils.isNotEmpty(assets)) {

                BusinessEntity assetBE = new BusinessEntity();
                assetBE.setId(TimeStampUUIDGenerator.generateId());
                assetBE.setName(assetType);
                TbBusinessEntityQuery query = new TbBusinessEntityQuery(BusinessEntityType.ASSET, assetType);
                assetBE.setQuery(query);

                // Concurrent map because flatMap runs the field fetches of many assets at once and
                // each inner stream puts into it. Attribute keys end in _<scope>_attr and
                // telemetry keys in _ts_key, so a key already stored from one asset is not loaded
                // again for later ones.
                Map<String, BusinessEntityField> fields = new ConcurrentHashMap<>();

                BusinessEntityField idField = buildField(ctx, assetType + " ID", FieldQueryType.ENTITY_ID, null, "");
                // The "" value given to buildField infers STRING but stores no option, since it is
                // blank; the ID strings are added to the context here instead.
                ctx.addStrValues(idField, assets.stream().map(asset -> asset.getUuidId().toString()).collect(Collectors.toSet()));
                // Built-in fields are keyed by name plus the current millisecond, a form the
                // attribute and telemetry filters never look up, so a discovered key with the same
                // name neither skips nor replaces them.
                fields.put(idField.getName() + System.currentTimeMillis(), idField);

                BusinessEntityField nameField = buildField(ctx, assetType, FieldQueryType.ENTITY_NAME, null, "");
                ctx.addStrValues(nameField, assets.stream().map(Asset::getName).collect(Collectors.toSet()));
                fields.put(nameField.getName() + System.currentTimeMillis(), nameField);

                BusinessEntityField labelField = buildField(ctx, assetType + " Label", FieldQueryType.ENTITY_LABEL, null, "");
                ctx.addStrValues(labelField, assets.stream().map(Asset::getLabel).collect(Collectors.toSet()));
                fields.put(labelField.getName() + System.currentTimeMillis(), labelField);

                // Owner ids go to a separate collection and are resolved to customer names in
                // processOwners.
                BusinessEntityField ownerField = buildField(ctx, "Owner", FieldQueryType.OWNER, null, "");
                ctx.addOwnerIds(ownerField, assets.stream().map(Asset::getOwnerId).collect(Collectors.toSet()));
                fields.put(ownerField.getName() + System.currentTimeMillis(), ownerField);

                // Below minItemToAnalyze every asset is inspected; at or above it, an asset is
                // kept when its 1-based position modulo 100 is below analyzePercent. With
                // analyzePercent 10 and 250 assets, positions 1–9, 100–109 and 200–209 are kept,
                // 29 in all; the set's iteration order decides which assets those are.
                List<Asset> assetsToAnalyze = Lists.newArrayList(assets);
                if (assets.size() >= discoverConfig.getMinItemToAnalyze()) {
                    assetsToAnalyze = Lists.newArrayList();
                    int analyzed = 0;
                    for (Asset asset : assets) {
                        analyzed++;
                        if (analyzed % 100 < discoverConfig.getAnalyzePercent()) {
                            assetsToAnalyze.add(asset);
                        }
                    }
                }

                // Blocks until every sampled asset's fetches complete; the emitted counts are
                // discarded, since the work is filling the fields map.
                Flux.fromIterable(assetsToAnalyze)
                        .flatMap(a -> fetchAssetFields(ctx, a, fields, jwtToken))
                        .collectList().block();

                // Copied only after all fetches are done, so the list no longer changes while
                // names are resolved.
                ArrayList<BusinessEntityField> entityFields = Lists.newArrayList(fields.values());

                // Can throw IllegalStateException, which ends the whole discovery run.
                resolveNameDuplicates(entityFields);
                assetBE.setFields(entityFields);

                businessEntities.add(assetBE);

                status.setAssetsAnalyzed(status.getAssetsAnalyzed() + assets.size());
                tenantInitStatusCache.put(tenantId.getId(), status);
            }
        }
        log.info("Finish asset schema loading");
        return businessEntities;
    }

    /**
     * Same flow as fetchAssetSchema for devices, with no type filter and three attribute scopes
     * per device; sampling and field keying work identically.
     */
    private List<BusinessEntity> fetchDeviceSchema(DiscoverConfig discoverConfig, InitStatus status, DiscoveryCtx ctx, String jwtToken, TenantId tenantId) {
        status.setCurrentState("Discover devices");
        tenantInitStatusCache.put(tenantId.getId(), status);

        List<BusinessEntity> businessEntities = Lists.newArrayList();
        Set<String> deviceTypes = deviceService.loadDeviceTypes(jwtToken);
        log.info("Found device types {}", deviceTypes);
        status.setDeviceTypes(status.getDeviceTypes() + deviceTypes.size());
        tenantInitStatusCache.put(tenantId.getId(), status);
        for (String deviceType : deviceTypes) {
            Set<Device> devices = deviceService.loadDeviceByType(deviceType, jwtToken);
            status.setDevicesDetected(status.getDevicesDetected() + devices.size());
            tenantInitStatusCache.put(tenantId.getId(), status);

            log.info("Load {} devices for type {}", devices.size(), deviceType);
            if (CollectionUtils.isNotEmpty(devices)) {

                BusinessEntity deviceBE = new BusinessEntity();
                deviceBE.setId(TimeStampUUIDGenerator.generateId());
                deviceBE.setName(deviceType);
                TbBusinessEntityQuery query = new TbBusinessEntityQuery(BusinessEntityType.DEVICE, deviceType);
                deviceBE.setQuery(query);

                Map<String, BusinessEntityField> fields = new ConcurrentHashMap<>();

                BusinessEntityField idField = buildField(ctx, deviceType + " ID", FieldQueryType.ENTITY_ID, null, "");
                ctx.addStrValues(idField, devices.stream().map(device -> device.getUuidId().toString()).collect(Collectors.toSet()));
                fields.put(idField.getName() + System.currentTimeMillis(), idField);

                BusinessEntityField nameField = buildField(ctx, deviceType, FieldQueryType.ENTITY_NAME, null, "");
                ctx.addStrValues(nameField, devices.stream().map(Device::getName).collect(Collectors.toSet()));
                fields.put(nameField.getName() + System.currentTimeMillis(), nameField);

                BusinessEntityField labelField = buildField(ctx, deviceType + " Label", FieldQueryType.ENTITY_LABEL, null, "");
                ctx.addStrValues(labelField, devices.stream().map(Device::getLabel).collect(Collectors.toSet()));
                fields.put(labelField.getName() + System.currentTimeMillis(), labelField);

                BusinessEntityField ownerField = buildField(ctx, "Owner", FieldQueryType.OWNER, null, "");
                ctx.addOwnerIds(ownerField, devices.stream().map(Device::getOwnerId).collect(Collectors.toSet()));
                fields.put(ownerField.getName() + System.currentTimeMillis(), ownerField);

                List<Device> devicesToAnalyze = Lists.newArrayList(devices);
                if (devices.size() >= discoverConfig.getMinItemToAnalyze()) {
                    devicesToAnalyze = Lists.newArrayList();
                    int analyzed = 0;
                    for (Device device : devices) {
                        analyzed++;
                        if (analyzed % 100 < discoverConfig.getAnalyzePercent()) {
                            devicesToAnalyze.add(device);
                        }
                    }
                }

                Flux.fromIterable(devicesToAnalyze)
                        .flatMap(d -> fetchDeviceFields(ctx, d, fields, jwtToken))
                        .collectList().block();

                ArrayList<BusinessEntityField> entityFields = Lists.newArrayList(fields.values());
                resolveNameDuplicates(entityFields);
                deviceBE.setFields(entityFields);

                businessEntities.add(deviceBE);

                status.setDevicesAnalyzed(status.getDevicesAnalyzed() + devices.size());
                tenantInitStatusCache.put(tenantId.getId(), status);
            }
        }
        log.info("Finish device schema loading");
        return businessEntities;
    }

    /**
     * Assets are read for server-scope attributes and telemetry only. On any error the merged
     * stream ends with -1, so one failing asset does not stop the outer flatMap or the block;
     * fields it already stored remain.
     */
    private Flux<Long> fetchAssetFields(DiscoveryCtx ctx, Asset asset, Map<String, BusinessEntityField> fields, String jwtToken) {
        return Flux.merge(
                fetchAttributeFields(ctx, "SERVER_SCOPE", EntityType.ASSET, asset.getUuidId(), fields, jwtToken),
                fetchTelemetryFields(ctx, EntityType.ASSET, asset.getUuidId(), fields, jwtToken)
        ).onErrorReturn(-1L);
    }

    /**
     * Four lookups run merged; an error in one cancels the others for this device and yields -1,
     * under the same rule as for assets.
     */
    private Flux<Long> fetchDeviceFields(DiscoveryCtx ctx, Device device, Map<String, BusinessEntityField> fields, String jwtToken) {
        return Flux.merge(
                fetchAttributeFields(ctx, "CLIENT_SCOPE", EntityType.DEVICE, device.getUuidId(), fields, jwtToken),
                fetchAttributeFields(ctx, "SHARED_SCOPE", EntityType.DEVICE, device.getUuidId(), fields, jwtToken),
                fetchAttributeFields(ctx, "SERVER_SCOPE", EntityType.DEVICE, device.getUuidId(), fields, jwtToken),
                fetchTelemetryFields(ctx, EntityType.DEVICE, device.getUuidId(), fields, jwtToken)
        ).onErrorReturn(-1L);
    }

    /**
     * Lists the entity's attribute keys in one scope, loads the value of each key not yet stored,
     * and builds a field typed from that value; the Mono emits how many fields were built. An
     * empty Optional from the key lookup makes get throw NoSuchElementException, which reaches the
     * caller's onErrorReturn.
     */
    private Mono<Long> fetchAttributeFields(DiscoveryCtx ctx, String scope, EntityType entityType, UUID id, Map<String, BusinessEntityField> fields, String jwtToken) {
        return apiClient.findAttributeKeys(null, scope, entityType.name(), id, jwtToken)
                .map(Optional::get)
                .flatMapIterable(set -> set)
                .filter(key -> {
                    // Checked before loading, so fetches for two assets running at once can both
                    // pass for the same key; the later put then replaces the earlier field under
                    // that key.
                    String uniqueKey = key + "_" + scope + "_attr";
                    return !fields.containsKey(uniqueKey);
                })
                .flatMap(key -> {
                    return apiClient.loadAttribute(null, entityType.name(), id, scope, key, jwtToken);
                })
                .map(attr -> {
                    return buildField(ctx, attr.getKey(), FieldQueryType.ATTRIBUTE, scope, attr.getValue());
                })
                .doOnNext(field -> {
                    // The key includes the scope, so a key present in SERVER_SCOPE and
                    // SHARED_SCOPE yields two fields with the same name, left for
                    // resolveNameDuplicates to rename.
                    fields.put(field.getName() + "_" + scope + "_attr", field);
                })
                .count();
    }

    /**
     * Telemetry counterpart: each key not yet stored is fetched for its latest value, and each
     * value returned becomes a field named after the key and typed from that value.
     */
    private Mono<Long> fetchTelemetryFields(DiscoveryCtx ctx, EntityType entityType, UUID id, Map<String, BusinessEntityField> fields, String jwtToken) {
        return apiClient.findTelemetryKeys(null, entityType.name(), id, jwtToken)
                .map(Optional::get)
                .flatMapIterable(set -> set)
                .filter(key -> {
                    String uniqueKey = key + "_ts_key";
                    return !fields.containsKey(uniqueKey);
                })
                .flatMap(key -> {
                    return apiClient.loadLatestTelemetry(null, entityType.name(), id, key, jwtToken);
                })
                .flatMap(map -> Flux.fromIterable(map.entrySet()))
                .flatMap(entry -> Flux.fromStream(
                        entry.getValue().stream()
                                .map(v -> Tuples.of(entry.getKey(), v.getValue()))
                ))
                .map(tuple -> {
                    // If a key returns several values, each builds a field and the last put under
                    // the same _ts_key entry wins.
                    return buildField(ctx, tuple.getT1(), FieldQueryType.TELEMETRY, null, tuple.getT2());
                })
                .doOnNext(field -> {
                    fields.put(field.getName() + "_ts_key", field);
                })
                .count();
    }

    /**
     * Renames fields that share a name so names stay unique within the entity: same-name fields
     * are grouped by query type, then by scope, and a field alone in its group gets the suffix
     * _<TYPE>, plus _<SCOPE> when a scope is set. Example: attribute temp in SERVER_SCOPE and
     * telemetry temp become temp_ATTRIBUTE_SERVER_SCOPE and temp_TELEMETRY. Fields with a unique
     * name keep it.
     */
    private void resolveNameDuplicates(ArrayList<BusinessEntityField> entityFields) {

        Map<String, List<BusinessEntityField>> nameDuplicatedFieldsMap = entityFields.stream()
                .collect(Collectors.groupingBy(BusinessEntityField::getName, Collectors.toList()));

        for (List<BusinessEntityField> fieldListByName : nameDuplicatedFieldsMap.values()) {
            if (fieldListByName.size() <= 1) {
                continue;
            }

            Map<FieldQueryType, List<BusinessEntityField>> typeDuplicatedFieldMap =
                    fieldListByName.stream()
                            .collect(Collectors.groupingBy(i -> i.getQuery().getQueryType(), Collectors.toList()));

            for (List<BusinessEntityField> fieldListByType : typeDuplicatedFieldMap.values()) {

                if (fieldListByName.size() <= 1) {
                    BusinessEntityField field = fieldListByName.iterator().next();
                    FieldQueryType queryType = field.getQuery().getQueryType();
                    field.setName(field.getName() + "_" + queryType.name());
                    continue;
                }

                // The cast holds for fields made by buildField, which sets a
                // TbBusinessEntityFieldQuery; telemetry and built-in fields have a null scope and
                // group under "".
                Map<String, List<BusinessEntityField>> scopeDuplicatedFieldMap =
                        fieldListByType.stream()
                                .collect(Collectors.groupingBy(
                                        i -> ObjectUtils.firstNonNull(((TbBusinessEntityFieldQuery) i.getQuery()).getScope(), ""), Collectors.toList())
                                );

                for (List<BusinessEntityField> fieldListByScope : scopeDuplicatedFieldMap.values()) {

                    if (fieldListByScope.size() <= 1) {
                        BusinessEntityField field = fieldListByScope.iterator().next();
                        FieldQueryType queryType = field.getQuery().getQueryType();
                        String scope = ObjectUtils.firstNonNull(((TbBusinessEntityFieldQuery) field.getQuery()).getScope(), "");
                        field.setName(field.getName() + "_" + queryType.name() + (scope.equals("") ? "" : "_" + scope));
                        continue;
                    }

                    // Reached when two fields agree on name, query type and scope; the message
                    // lists their names.
                    throw new IllegalStateException("The business fields are absolutely same: " + Arrays.toString(fieldListByScope.stream().map(BusinessEntityField::getName).toArray()));
                }
            }
        }
    }

    /**
     * Creates a field named after the key, typed from a sample value, with a query recording type,
     * key and scope. A non-blank STRING sample is also stored in the context as a candidate
     * option, except for OWNER fields. value must be non-null because toString is called on it.
     */
    private BusinessEntityField buildField(DiscoveryCtx ctx, String key, FieldQueryType queryType, String scope, Object value) {
        BusinessEntityField field = new BusinessEntityField();
        // This id is replaced in discoverTopology once the field is linked to its entity.
        field.setId(org.evriren.trendz.dao.sql.TimeStampUUIDGenerator.generateId());
        field.setType(detectType(value.toString()));
        field.setName(key);
        field.setQuery(new TbBusinessEntityFieldQuery(queryType, key, scope));
        if (FieldQueryType.OWNER != queryType
                && field.getType() == FieldType.STRING
                && StringUtils.isNotBlank(value.toString())) {
            ctx.addStrValue(field, value.toString());
        }
        return field;
    }

    /**
     * Classifies a sample value. Parsable numbers are NUMERIC, unless they are plain digit strings
     * inside the timestamp range, which are DATE; true or false in any letter case is BOOLEAN;
     * everything else is STRING. Examples: "1700000000000" gives DATE, "42" and "-5" give NUMERIC
     * (isDigits rejects the sign), "3.5" gives NUMERIC and "False" gives BOOLEAN.
     */
    private FieldType detectType(String value) {
        if (NumberUtils.isParsable(value)) {
            if (NumberUtils.isDigits(value)) {
                long longVal = NumberUtils.toLong(value);
                if (longVal > 315532800000L && longVal < 4102444800000L) { //01.01.1980 - 31.12.2099
                    return FieldType.DATE;  //possible timestamp
                }
            }
            return FieldType.NUMERIC;
        } else {
            if (value.toLowerCase().equals("true") || value.toLowerCase().equals("false")) {
                return FieldType.BOOLEAN;
            } else {
                return FieldType.STRING;
            }
        }
    }

    /**
     * Turns collected owner ids into customer names, loading all customers once into a
     * UUID-to-name map. NULL_UUID maps to "None", an unknown TenantId shows as "Admin" and any
     * other unknown id is dropped. toMap throws IllegalStateException if the customer list repeats
     * a UUID.
     */
    private void processOwners(DiscoveryCtx ctx, String jwtToken) {

        Map<UUID, String> dictionary = apiClient.loadCustomers(null, null, null, null, jwtToken)
                .collectList()
                .block()
                .stream()
                .collect(Collectors.toMap(
                        IdBased::getUuidId,
                        Customer::getName
                ));
        dictionary.put(EntityId.NULL_UUID, "None");

        for( Map.Entry<BusinessEntityField, Collection<EntityId>> entry : ctx.getOwnerFieldValues().asMap().entrySet()){
            // A TreeSet sorts the names, so the 100-name cap keeps the alphabetically first ones;
            // the HashSet they are copied into does not keep that order.
            Set<String> options = Sets.newTreeSet();
            for( EntityId entityId : entry.getValue() ){
                String name = dictionary.get(entityId.getId());
                if( name != null ){
                    options.add(name);
                }else if( entityId instanceof TenantId ){
                    options.add("Admin");
                }
            }
            entry.getKey().setOptions(Sets.newHashSet(Iterables.limit(options, 100)));
        }
    }

    /**
     * Asset types in this set are skipped entirely, counters included; device types pass no such
     * filter.
     */
    private boolean isNotIgnorableAssetType(String assetType){
        return  !Set.of("AlarmPropagationAsset", "TbServiceQueue").contains(assetType);
    }
}
