/*
 * Wraps the remote Tb server's REST API in reactive calls that log in, check tokens and load
 * devices, assets, customers, relations, attribute and telemetry values, widgets, dashboards,
 * alarms and white-label settings. Most lookups first ask the version checker which server version
 * the token belongs to, then pick between the paged list endpoints used for "2.x" and "3.x" and
 * the entity-query endpoint used for "3.1x", "3.3.2x" and "3.3.3x". Every authenticated request
 * carries the token in a Bearer header from getJwtHeader, and most responses pass through
 * collectMeasurements, which records timing in the view context before the Optional body is
 * unwrapped. Bulk loaders walk page iterables whose page functions block, and several results go
 * through the web-client cachier, keyed by the query's string form and the token.
 */
package org.evriren.trendz.service.provider;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.evriren.server.common.data.Customer;
import org.evriren.server.common.data.Device;
import org.evriren.server.common.data.EntitySubtype;
import org.evriren.server.common.data.EntityType;
import org.evriren.server.common.data.Tenant;
import org.evriren.server.common.data.asset.Asset;
import org.evriren.server.common.data.asset.AssetSearchQuery;
import org.evriren.server.common.data.device.DeviceSearchQuery;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.server.common.data.page.PageDataIterable;
import org.evriren.server.common.data.page.TextPageData;
import org.evriren.server.common.data.page.TextPageLink;
import org.evriren.server.common.data.relation.EntityRelation;
import org.evriren.server.common.data.relation.EntitySearchDirection;
import org.evriren.server.common.data.relation.RelationsSearchParameters;
import org.evriren.server.common.data.wl.WhiteLabelingParams;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.BusinessEntityType;
import org.evriren.trendz.domain.definition.entity.relation.Direction;
import org.evriren.trendz.domain.definition.entity.relation.TbRelationQuery;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.measurement.MeasurementInfo;
import org.evriren.trendz.domain.measurement.MeasurementParameters;
import org.evriren.trendz.domain.runtime.EnhancedAsset;
import org.evriren.trendz.domain.runtime.EnhancedCustomer;
import org.evriren.trendz.domain.runtime.EnhancedDevice;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.security.entity.AuthToken;
import org.evriren.trendz.service.definition.TbDataEntry;
import org.evriren.trendz.service.provider.cache.WebClientCachier;
import org.evriren.trendz.service.provider.tb3.PageData;
import org.evriren.trendz.service.provider.tb3.PageDataIterableV3;
import org.evriren.trendz.service.provider.tb3.PageLink;
import org.evriren.trendz.service.provider.tb3.tb31filter.FilteredEntityDataTransformer;
import org.evriren.trendz.service.provider.tb3.tb31filter.PageDataIterableV3Filterable;
import org.evriren.trendz.service.provider.tb3.tb31filter.TbFilterQueryBuilder;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityData;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityDataQuery;
import org.evriren.trendz.service.stats.StatsCollector;
import org.evriren.trendz.service.stats.TickType;
import org.evriren.trendz.service.view.ViewContext;
import org.evriren.trendz.service.view.proto.ViewRequest;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Spring-managed bean whose only state is its injected collaborators and constants, so every call
 * carries its own token, view context and request; nothing is shared between calls through fields.
 */
@Component
public class TbRestDataSource {

    /**
     * Used only by sendTelemetry to log the size of each outgoing telemetry batch.
     */
    private static final Logger log = LoggerFactory.getLogger(TbRestDataSource.class);

    /**
     * Asked for the server version on each call through getVersion(jwtToken). Its version string
     * is compared with the literals "2.x", "3.x", "3.1x", "3.3.2x" and "3.3.3x" to choose
     * endpoints, and isPe() chooses between the user-scoped and the customer-id-scoped URIs for
     * customer users.
     */
    @Autowired
    private TbVersionChecker tbVersionChecker;

    /**
     * Builds the EntityDataQuery bodies sent to /api/entitiesQuery/find: relation queries,
     * multi-root relation queries and type filter queries, each given an explicit page size.
     */
    @Autowired
    private TbFilterQueryBuilder tbFilterQueryBuilder;

    /**
     * Turns raw EntityData pages into Asset, Device, Customer or Item pages, fetches filter option
     * values for a view, and adds customer ids to assets or devices when the request asks for
     * owners.
     */
    @Autowired
    private FilteredEntityDataTransformer entityDataTransformer;

    /**
     * Receives named ticks with a start and an end timestamp in milliseconds; the start is taken
     * when the calling method begins, so a tick covers version lookup and query building as well
     * as the HTTP exchange.
     */
    @Autowired
    private StatsCollector statsCollector;

    /**
     * Cache front for repeated lookups: getOrFetch takes a name, a key, the token, a lazy supplier
     * and a Jackson type reference, and getOrFetchTelemetry does the same for telemetry maps.
     */
    @Autowired
    private WebClientCachier webClientCachier;

    /**
     * Executes TbWebRequest objects with get or post and emits a TbWebResponse holding an Optional
     * body plus execution timing used by collectMeasurements.
     */
    @Autowired
    private TbWebClient tbWebClient;

    /**
     * Header that carries the token on every authenticated request; its value is "Bearer "
     * followed by the raw token.
     */
    public static final String JWT_TOKEN_HEADER_PARAM = "X-Authorization";

    /**
     * Page size passed into relation queries, the multi-root query and the default customer page;
     * with one page per relation request, it bounds how many related entities one such call
     * returns.
     */
    private static final int PAGE_SIZE = 30000;

    /**
     * Builds a new HttpHeaders object on each call, so callers such as uploadWidgetBundle can add
     * Content-Type to their copy without touching other requests. For a token "abc" the header
     * becomes X-Authorization: Bearer abc.
     */
    private HttpHeaders getJwtHeader(String jwtToken) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add(JWT_TOKEN_HEADER_PARAM, "Bearer " + jwtToken);
        return httpHeaders;
    }

    /**
     * Copies the 2.x cursor fields of a TextPageLink (limit, id offset, text offset, text search)
     * into a mutable query-parameter map; callers add "type" to the returned map before sending.
     */
    private Map<String, Object> searchParamsV2x(TextPageLink pageLink) {
        Map<String, Object> params = new HashMap<>();
        params.put("limit", pageLink.getLimit());
        params.put("idOffset", pageLink.getIdOffset());
        params.put("textOffset", pageLink.getTextOffset());
        params.put("textSearch", pageLink.getTextSearch());
        return params;
    }

    /**
     * Maps a 3.x PageLink to page number and page size; sort property, sort order and text search
     * are put in as null, so this class never asks for sorting or text search on these endpoints.
     */
    private Map<String, Object> searchParamsV3x(PageLink pageLink) {
        Map<String, Object> params = new HashMap<>();
        params.put("pageSize", pageLink.getPageSize());
        params.put("page", pageLink.getPage());
        params.put("sortProperty", null);
        params.put("sortOrder", null);
        params.put("textSearch", null);
        return params;
    }

    /**
     * A null user counts as non-customer, which sends the page loaders to tenant-wide URIs;
     * loadAssetsByType and loadDevicesByType rely on this by passing null.
     */
    private boolean isUserCustomer(JwtSecurityUser user) {
        return user != null && user.isCustomerUser();
    }

    /**
     * Records one TB_REST_REQUEST measurement under requestName with the response's scheduling,
     * start and end timestamps, then returns the body Optional. With a null context nothing is
     * recorded and only the body is returned. Callers that follow with Optional::get turn an empty
     * body into a NoSuchElementException error in the stream.
     */
    private <T> Optional<T> collectMeasurements(ViewContext ctx, String requestName, TbWebResponse<T> response) {
        if (ctx != null) {
            TbWebRequestExecutionInfo executionInfo = response.getExecutionInfo();
            ctx.getMeasurementReport().getMeasurements().add(new MeasurementInfo(MeasuredTaskType.TB_REST_REQUEST,
                    MeasurementParameters.builder()
                            .requestName(requestName)
                            .build(),
                    executionInfo.getSchedulingTs(),
                    executionInfo.getStartTs(),
                    executionInfo.getEndTs()
            ));
        }
        return response.getResponse();
    }

    /**
     * Posts the credentials as a JSON map without any token header and emits the AuthToken the
     * server returns; an empty body ends the Mono with NoSuchElementException from Optional::get.
     */
    public Mono<AuthToken> login(String login, String pass) {
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("username", login);
        requestBody.put("password", pass);

        TbWebRequest<AuthToken> request = new TbWebRequest<>("/api/auth/login", requestBody, new ParameterizedTypeReference<AuthToken>() {
        });

        return tbWebClient.post(request)
                .map(TbWebResponse::getResponse)
                .map(Optional::get);
    }

    /**
     * Trades a refresh token for a new AuthToken at /api/auth/token; like login, no Authorization
     * header is sent and an empty body becomes an error.
     */
    public Mono<AuthToken> refreshToken(String refreshToken) {
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("refreshToken", refreshToken);

        TbWebRequest<AuthToken> request = new TbWebRequest<>("/api/auth/token", requestBody, new ParameterizedTypeReference<AuthToken>() {
        });

        return tbWebClient.post(request)
                .map(TbWebResponse::getResponse)
                .map(Optional::get);
    }

    /**
     * Fetches a token for the user with the given id while authenticated with the caller's token,
     * so later calls can act as that user. The id is placed in the path through its string form.
     */
    public Mono<AuthToken> loginAsAnotherUser(UUID tenantUserId, String adminJwtToken) {
        TbWebRequest<AuthToken> request = new TbWebRequest<>("/api/user/" + tenantUserId + "/token",
                getJwtHeader(adminJwtToken),
                new ParameterizedTypeReference<AuthToken>() {
                });

        return tbWebClient.get(request)
                .map(TbWebResponse::getResponse)
                .map(Optional::get);
    }

    /**
     * Probes the token by reading the security user's own record; the body is typed as Object and
     * thrown away. Any successful response maps to true, a 401 Unauthorized maps to false, and
     * every other failure (for example 403 or a network error) is passed on as an error.
     */
    public Mono<Boolean> checkTokenIsValid(String jwtToken, JwtSecurityUser securityUser) {
        return tbWebClient.get(new TbWebRequest<>("/api/user/" + securityUser.getUserId(),
                getJwtHeader(jwtToken),
                new ParameterizedTypeReference<Object>() {
                })).map(i -> Boolean.TRUE).onErrorResume(throwable -> {
            // Only the Unauthorized subclass of WebClientResponseException is treated as an
            // invalid token; other statuses must not be mistaken for an expired session, so they
            // are rethrown through Mono.error.
            if (throwable instanceof WebClientResponseException.Unauthorized) {
                return Mono.just(false);
            } else {
                return Mono.error(throwable);
            }
        });
    }

    /**
     * Finds devices related to entityId along one relation. For entity-query versions it sends a
     * single relation query of up to PAGE_SIZE results, removes duplicates, optionally adds
     * customer ids and serves the list through the cachier; for older versions it posts a
     * DeviceSearchQuery to /api/devices. Filter values for the view are fetched as devices are
     * emitted in the first branch only.
     */
    public Flux<Device> findRelatedDevices(BusinessEntity businessEntity, ViewRequest request, ViewContext ctx, TbRelationQuery relationQuery, String relatedDeviceType, EntityId entityId, String jwtToken
    ) {
        long executionStartTs = System.currentTimeMillis();
        TbVersion version = tbVersionChecker.getVersion(jwtToken);
        // Only Direction.FROM maps to FROM; every other direction value is sent as a TO search.
        EntitySearchDirection direction = relationQuery.getDirection() == Direction.FROM ? EntitySearchDirection.FROM : EntitySearchDirection.TO;
        Flux<Device> result;
        // Versions from "3.1x" onward go through the entity-query endpoint; "2.x", "3.x" and any
        // other version string fall into the DeviceSearchQuery branch.
        if (Set.of("3.1x","3.3.2x","3.3.3x").contains(version.getVersion()))  {
            EntityDataQuery query = tbFilterQueryBuilder.buildRelationQuery(entityId, direction, businessEntity, request, relatedDeviceType, EntityType.DEVICE, ctx, relationQuery.getRelationType(), PAGE_SIZE);

            // Kept as an unevaluated Supplier and handed to getOrFetch, so the HTTP request, the
            // de-duplication and the owner enrichment run only when the supplier is invoked. Only
            // one page is requested here; there is no paging loop in this branch.
            Supplier<Flux<EnhancedDevice>> findRelatedDevicesSupplier = () ->
                Objects.requireNonNull(loadDevicesPageV31FilterAsync(ctx, query, jwtToken))
                    .map(pd -> Sets.newHashSet(pd.getData()))
                    .flatMapMany(l -> {
                        // A null request or one that doesn't need owners streams the de-duplicated
                        // set directly; otherwise the transformer adds customer ids
                        // asynchronously.
                        if (request != null && request.isOwnerRequired()) {
                            return entityDataTransformer.enrichDevicesWithCustomerIdAsync(ctx, l, jwtToken);
                        } else {
                            return Flux.fromIterable(l);
                        }
                    }).map(o -> (EnhancedDevice) o);

            // The cache key is the query's toString, so two queries share an entry only when their
            // string forms match; the token is passed alongside the key.
            String key = "" + query;

            // doOnNext runs once for each device emitted, whether it came from the cache or a
            // fresh fetch, so fetchFilterValues is called as many times as there are devices.
            result = webClientCachier.getOrFetch("findRelatedDevices", key, jwtToken, findRelatedDevicesSupplier, new TypeReference<List<EnhancedDevice>>(){})
                .doOnNext(l -> {
                    // A second query is built from the same arguments instead of reusing the one
                    // whose string form became the cache key.
                    EntityDataQuery optionsQuery = tbFilterQueryBuilder.buildRelationQuery(entityId, direction, businessEntity, request, relatedDeviceType, EntityType.DEVICE, ctx, relationQuery.getRelationType(), PAGE_SIZE);
                    entityDataTransformer.fetchFilterValues(ctx, request, businessEntity, optionsQuery);
                })
                .map(o -> o)
                ;
        } else {
            // Older servers take a relation search body: root id, direction and the relation's
            // distance, the relation type, and a one-element device type list.
            DeviceSearchQuery query = new DeviceSearchQuery();
            query.setParameters(new RelationsSearchParameters(entityId, direction, relationQuery.getDistance(), false));
            query.setRelationType(relationQuery.getRelationType());
            query.setDeviceTypes(Collections.singletonList(relatedDeviceType));

            // The whole list arrives in one response; the stats tick fires once when it arrives,
            // then flatMapIterable emits devices one by one. This branch does no caching, owner
            // enrichment or filter-value fetch.
            result = tbWebClient.post(new TbWebRequest<>("/api/devices",
                    getJwtHeader(jwtToken),
                    query,
                    new ParameterizedTypeReference<List<Device>>() {
                    })).map(response -> collectMeasurements(ctx, "findRelatedDevices", response))
                .map(Optional::get)
                .doOnNext(l -> statsCollector.tick("findRelatedDevices", executionStartTs, System.currentTimeMillis(), TickType.OTHER))
                .flatMapIterable(list -> list);
        }
        return result;
    }

    /**
     * Asset counterpart of findRelatedDevices with the same version split. In the entity-query
     * branch the stats tick sits inside the supplier, before enrichment, so it fires only when the
     * supplier actually runs. The older branch posts an AssetSearchQuery with an empty parameter
     * map and records no stats tick.
     */
    public Flux<Asset> findRelatedAssets(BusinessEntity businessEntity, ViewRequest request, ViewContext ctx, TbRelationQuery relationQuery, String relatedAssetType, EntityId entityId, String jwtToken) {
        long executionStartTs = System.currentTimeMillis();
        TbVersion version = tbVersionChecker.getVersion(jwtToken);
        EntitySearchDirection direction = relationQuery.getDirection() == Direction.FROM ? EntitySearchDirection.FROM : EntitySearchDirection.TO;
        if (Set.of("3.1x","3.3.2x","3.3.3x").contains(version.getVersion()))  {
            EntityDataQuery query = tbFilterQueryBuilder.buildRelationQuery(entityId, direction, businessEntity, request, relatedAssetType, EntityType.ASSET, ctx, relationQuery.getRelationType(), PAGE_SIZE);
            Supplier<Flux<EnhancedAsset>> findRelatedAssetsSupplier = () ->
                    Objects.requireNonNull(loadAssetsPageV31FilterAsync(ctx, query, jwtToken))
                            .map(pd -> Sets.newHashSet(pd.getData()))
                            .doOnNext(l -> statsCollector.tick("findRelatedAssets", executionStartTs, System.currentTimeMillis(), TickType.OTHER))
                            .flatMapMany(l -> {
                                if (request != null && request.isOwnerRequired()) {
                                    return entityDataTransformer.enrichAssetsWithCustomerIdAsync(ctx, l, jwtToken);
                                } else {
                                    return Flux.fromIterable(l);
                                }
                            }).map(o -> (EnhancedAsset) o);

            // As with devices, the key is the query's string form, and filter values are fetched
            // for each asset emitted from getOrFetch.
            String key = "" + query;
            return webClientCachier.getOrFetch("findRelatedDevices", key, jwtToken, findRelatedAssetsSupplier, new TypeReference<List<EnhancedAsset>>(){})
                    .doOnNext(l -> {
                        EntityDataQuery optionsQuery = tbFilterQueryBuilder.buildRelationQuery(entityId, direction, businessEntity, request, relatedAssetType, EntityType.ASSET, ctx, relationQuery.getRelationType(), PAGE_SIZE);
                        entityDataTransformer.fetchFilterValues(ctx, request, businessEntity, optionsQuery);
                    })
                    .map(o -> o)
                    ;
        } else {
            // Relation search body for older servers, limited to the one requested asset type.
            AssetSearchQuery query = new AssetSearchQuery();
            query.setParameters(new RelationsSearchParameters(entityId, direction, relationQuery.getDistance(), false));
            query.setRelationType(relationQuery.getRelationType());
            query.setAssetTypes(Collections.singletonList(relatedAssetType));

            return tbWebClient.post(new TbWebRequest<>("/api/assets",
                    Collections.emptyMap(),
                    getJwtHeader(jwtToken),
                    query,
                    new ParameterizedTypeReference<List<Asset>>() {
                    })).map(response -> collectMeasurements(ctx, "findRelatedAssets", response))
                    .map(Optional::get)
                    .flatMapIterable(list -> list);
        }
    }

    /**
     * Loads every item reachable from a set of root entities with one multi-relation query,
     * walking all result pages, and is supported only on "3.3.3x". All paging and blocking happens
     * during this call, before the Flux is returned, and an unsupported version throws
     * IllegalStateException directly rather than through the Flux.
     */
    public Flux<Item> findMultiRootRelatedItems(ViewRequest request, ViewContext ctx, Set<EntityId> entityIds, String jwtToken) {
        long executionStartTs = System.currentTimeMillis();
        TbVersion version = tbVersionChecker.getVersion(jwtToken);
        if ("3.3.3x".equals(version.getVersion()))  {
            EntityDataQuery query = tbFilterQueryBuilder.buildMultiRelationQuery(entityIds, request, ctx, PAGE_SIZE);

            Set<Item> allItems = Sets.newHashSet();
            // The iterable calls the lambda with a query for each page it needs; each call goes
            // through loadRawEntityData, which blocks and is cached per query string.
            Iterable<Item> entityIterator = new PageDataIterableV3Filterable<>(q ->
                    loadRawEntityData(ctx, q, jwtToken),
                    query);

            // Items are gathered into a HashSet, so an item returned by more than one root or page
            // appears once, and the output order follows the set rather than the server.
            for (Item entityData : entityIterator) {
                allItems.add(entityData);
            }

            statsCollector.tick("findMultiRootRelatedItems", executionStartTs, System.currentTimeMillis(), TickType.OTHER);
            return Flux.fromIterable(allItems);
        } else {
            throw new IllegalStateException("findMultiRootRelatedItems function is not allowed for version " + version);
        }
    }

    /**
     * Finds customers related to entityId through the entity-query endpoint, for "3.1x", "3.3.2x"
     * and "3.3.3x" only. Unlike the device and asset versions, filter values are fetched once,
     * eagerly, before the result is returned, and the request itself is deferred in a cached
     * supplier. Other versions throw IllegalStateException at call time.
     */
    public Flux<Customer> findRelatedCustomers(BusinessEntity businessEntity, ViewRequest request, ViewContext ctx, TbRelationQuery relationQuery, String relatedCustomerType, EntityId entityId, String jwtToken) {
        EntitySearchDirection direction = relationQuery.getDirection() == Direction.FROM ? EntitySearchDirection.FROM : EntitySearchDirection.TO;
        long executionStartTs = System.currentTimeMillis();
        TbVersion version = tbVersionChecker.getVersion(jwtToken);
        if (Set.of("3.1x","3.3.2x","3.3.3x").contains(version.getVersion())) {
            EntityDataQuery query = tbFilterQueryBuilder.buildRelationQuery(entityId, direction, businessEntity, request, relatedCustomerType, EntityType.CUSTOMER, ctx, relationQuery.getRelationType(), PAGE_SIZE);
            EntityDataQuery optionsQuery = tbFilterQueryBuilder.buildRelationQuery(entityId, direction, businessEntity, request, relatedCustomerType, EntityType.CUSTOMER, ctx, relationQuery.getRelationType(), PAGE_SIZE);

            entityDataTransformer.fetchFilterValues(ctx, request, businessEntity, optionsQuery);

            // Posts the relation query, turns the EntityData page into a customer page, records
            // measurement and stats, then emits each customer cast to EnhancedCustomer. Only a
            // single page of up to PAGE_SIZE entries is requested.
            Supplier<Flux<EnhancedCustomer>> findRelatedCustomersSupplier = () ->
                    tbWebClient.post(new TbWebRequest<>("/api/entitiesQuery/find",
                                    Collections.emptyMap(),
                                    getJwtHeader(jwtToken),
                                    query,
                                    new ParameterizedTypeReference<PageData<EntityData>>() {}))
                            .map(response -> collectMeasurements(ctx, "findRelatedCustomers", response))
                            .map(Optional::get)
                            .map(page -> entityDataTransformer.entityToCustomerPageData(page))

                            .map(PageData::getData)
                            .doOnNext(l -> statsCollector.tick("findRelatedCustomers", executionStartTs, System.currentTimeMillis(), TickType.OTHER))
                            .flatMapIterable(l -> l)
                            .map(o -> (EnhancedCustomer) o);


            String key = "" + query;
            // Cached by the query's string form under "findRelatedCustomers"; the identity map
            // widens EnhancedCustomer to Customer.
            return webClientCachier.getOrFetch("findRelatedCustomers", key, jwtToken, findRelatedCustomersSupplier, new TypeReference<List<EnhancedCustomer>>(){})
                    .map(o -> o);
        } else {
            throw new IllegalStateException("Customer relation search not allowed in this version");
        }
    }


    /**
     * Lists asset type names visible to the token in one request and emits each subtype; an empty
     * body errors through Optional::get.
     */
    public Flux<EntitySubtype> loadAssetTypes(ViewContext ctx, String jwtToken) {
        return tbWebClient.get(new TbWebRequest<>("/api/asset/types",
                getJwtHeader(jwtToken),
                new ParameterizedTypeReference<List<EntitySubtype>>() {
                })).map(response -> collectMeasurements(ctx, "loadAssetTypes", response))
                .map(Optional::get)
                .flatMapIterable(set -> set);
    }

    /**
     * Device type counterpart of loadAssetTypes, read from /api/device/types.
     */
    public Flux<EntitySubtype> loadDeviceTypes(ViewContext ctx, String jwtToken) {
        return tbWebClient.get(new TbWebRequest<>("/api/device/types",
                getJwtHeader(jwtToken),
                new ParameterizedTypeReference<List<EntitySubtype>>() {
                })).map(response -> collectMeasurements(ctx, "loadDeviceTypes", response))
                .map(Optional::get)
                .flatMapIterable(set -> set);
    }

    /**
     * Returns the body still wrapped in Optional, so an empty response reaches the caller as
     * Optional.empty instead of an error. The path is built from plain concatenation; for type
     * "DEVICE" and scope "SERVER_SCOPE" it reads
     * /api/plugins/telemetry/DEVICE/{id}/keys/attributes/SERVER_SCOPE.
     */
    public Mono<Optional<Set<String>>> findAttributeKeys(ViewContext ctx, String scope, String type, UUID id, String jwtToken) {
        String uri = "/api/plugins/telemetry/" + type + "/" + id + "/keys/attributes/" + scope;
        TbWebRequest<Set<String>> request = new TbWebRequest<>(uri,
                getJwtHeader(jwtToken),
                new ParameterizedTypeReference<Set<String>>() {
                });
        return tbWebClient.get(request)
                .map(response -> collectMeasurements(ctx, "findAttributeKeys", response));
    }

    /**
     * Lists time-series key names for one entity; as with attribute keys, the Optional body is
     * handed back unopened.
     */
    public Mono<Optional<Set<String>>> findTelemetryKeys(ViewContext ctx, String type, UUID id, String jwtToken) {
        String uri = "/api/plugins/telemetry/" + type + "/" + id + "/keys/timeseries";
        TbWebRequest<Set<String>> request = new TbWebRequest<>(uri,
                getJwtHeader(jwtToken),
                new ParameterizedTypeReference<Set<String>>() {
                });
        return tbWebClient.get(request)
                .map(response -> collectMeasurements(ctx, "findTelemetryKeys", response));
    }

    /**
     * Reads all relations that start at fromId, passed as fromId and fromType query parameters; a
     * null fromId fails with NullPointerException on toString before any request is built.
     */
    public Flux<EntityRelation> findRelationsByFrom(ViewContext ctx, UUID fromId, String entityType, String jwtToken) {
        Map<String, Object> requestParam = new HashMap<>();
        requestParam.put("fromId", fromId.toString());
        requestParam.put("fromType", entityType);

        return tbWebClient.get(new TbWebRequest<>("/api/relations", requestParam,
                getJwtHeader(jwtToken),
                new ParameterizedTypeReference<List<EntityRelation>>() {
                })).map(response -> collectMeasurements(ctx, "findRelationsByFrom", response))
                .map(Optional::get)
                .flatMapIterable(set -> set);

    }

    /**
     * Collects all assets of one type, blocking on each page during this call, and returns them as
     * a Flux over a HashSet. Endpoint choice follows the version; on entity-query versions a
     * non-null request switches to a filter query, while a null request uses the 3.x paged
     * endpoint. Afterwards, entity-query versions with a request also fetch filter values and, if
     * owners are needed, add customer ids in place.
     */
    public Flux<Asset> loadAssetsByType(BusinessEntity businessEntity, ViewRequest request, ViewContext ctx, String assetType, String jwtToken) {
        Set<Asset> allAssets = Sets.newHashSet();
        Iterable<Asset> pageIterable = null;
        TbVersion version = tbVersionChecker.getVersion(jwtToken);
        // Preview requests fetch pages of exactly the preview count, otherwise pages hold 10000.
        // For a preview count of 5, pages of 5 are requested and the loop stops once 5 distinct
        // assets are gathered.
        int pageSize = request != null && request.isPreviewRequest() ? request.getPreviewItemCount() : 10000;
        if ("2.x".equals(version.getVersion())) {
            pageIterable = new PageDataIterable<>(link -> loadAssetsPageV2(ctx, link, null, assetType, jwtToken), pageSize);
        } else if ("3.x".equals(version.getVersion())) {
            pageIterable = new PageDataIterableV3<>(link -> loadAssetsPageV3(ctx, link, null, assetType, jwtToken), pageSize);
        } else if (Set.of("3.1x","3.3.2x","3.3.3x").contains(version.getVersion())) {
            if (request == null) {
                pageIterable = new PageDataIterableV3<>(link -> loadAssetsPageV3(ctx, link, null, assetType, jwtToken), pageSize);
            } else {
                EntityDataQuery query = tbFilterQueryBuilder.buildFilterQuery(  EntityType.ASSET, assetType, businessEntity, request, ctx, pageSize);
                pageIterable = new PageDataIterableV3Filterable<>(q -> loadAssetsPageV31Filter(ctx, q, jwtToken), query);
            }
        } else {
            // Any version string not listed above, including one that is empty, is rejected before
            // any page is loaded.
            throw new IllegalStateException("Tb Version unknown " + version);
        }
        for (Asset asset : pageIterable) {
            allAssets.add(asset);
            // The size check uses equality on the set, so duplicate assets across pages don't
            // count towards the preview limit.
            if (request != null && request.isPreviewRequest() && allAssets.size() == request.getPreviewItemCount()) {
                break;
            }
        }

        // The filter-value query is rebuilt with a fixed size of 10000, separate from the
        // preview-sized query used for paging.
        if (Set.of("3.1x","3.3.2x","3.3.3x").contains(version.getVersion()) && request != null) {
            EntityDataQuery query = tbFilterQueryBuilder.buildFilterQuery(  EntityType.ASSET, assetType, businessEntity, request, ctx, 10000);
            entityDataTransformer.fetchFilterValues(ctx, request, businessEntity, query);
        }

        if (Set.of("3.1x","3.3.2x","3.3.3x").contains(version.getVersion()) && request != null && request.isOwnerRequired()) {
            // Enrichment acts on the collected set before the Flux is built, so the emitted assets
            // already carry their customer ids.
            entityDataTransformer.enrichAssetsWithCustomerId(ctx, allAssets, jwtToken);
        }

        return Flux.fromIterable(allAssets);
    }

    /**
     * Runs a ready-made EntityDataQuery through every result page and returns the distinct items.
     * Pages are loaded through loadRawEntityData, so each page query is cached and blocks;
     * versions before "3.1x" throw IllegalStateException at call time.
     */
    public Flux<Item> loadItemsByQuery(ViewContext ctx, EntityDataQuery query, String jwtToken) {
        Set<Item> allItems = Sets.newHashSet();
        TbVersion version = tbVersionChecker.getVersion(jwtToken);

        if (Set.of("3.1x","3.3.2x","3.3.3x").contains(version.getVersion())) {
            Iterable<Item> entityIterator = new PageDataIterableV3Filterable<>(q -> loadRawEntityData(ctx, q, jwtToken),
                    query);

            for (Item entityData : entityIterator) {
                allItems.add(entityData);
            }
            return Flux.fromIterable(allItems);
        } else {
            throw new IllegalStateException("Tb Version unknown " + version);
        }
    }

    /**
     * Same flow as loadAssetsByType, but the security user reaches the paged loaders, so customer
     * users get the user-scoped or customer-scoped asset URIs. The filter-query branch doesn't use
     * secUser; scoping there depends on the token and the built query.
     */
    public Flux<Asset> loadAssetsByTypeAndCustomer(BusinessEntity businessEntity, ViewRequest request, ViewContext ctx, String assetType, JwtSecurityUser secUser, String jwtToken) {
        Set<Asset> allAssets = Sets.newHashSet();
        Iterable<Asset> pageIterable = null;
        TbVersion version = tbVersionChecker.getVersion(jwtToken);
        int pageSize = request != null && request.isPreviewRequest() ? request.getPreviewItemCount() : 10000;
        if ("2.x".equals(version.getVersion())) {
            pageIterable = new PageDataIterable<>(link -> loadAssetsPageV2(ctx, link, secUser, assetType, jwtToken), pageSize);
        } else if ("3.x".equals(version.getVersion())) {
            pageIterable = new PageDataIterableV3<>(link -> loadAssetsPageV3(ctx, link, secUser, assetType, jwtToken), pageSize);
        } else if (Set.of("3.1x","3.3.2x","3.3.3x").contains(version.getVersion())) {
            if (request == null) {
                pageIterable = new PageDataIterableV3<>(link -> loadAssetsPageV3(ctx, link, secUser, assetType, jwtToken), pageSize);
            } else {
                EntityDataQuery query = tbFilterQueryBuilder.buildFilterQuery(EntityType.ASSET, assetType, businessEntity, request, ctx, pageSize);
                pageIterable = new PageDataIterableV3Filterable<>(q -> loadAssetsPageV31Filter(ctx, q, jwtToken), query);
            }
        } else {
            throw new IllegalStateException("Tb Version unknown " + version);
        }
        for (Asset asset : pageIterable) {
            allAssets.add(asset);
            if (request != null && request.isPreviewRequest() && allAssets.size() == request.getPreviewItemCount()) {
                break;
            }
        }
        if (Set.of("3.1x","3.3.2x","3.3.3x").contains(version.getVersion()) && request != null) {
            EntityDataQuery query = tbFilterQueryBuilder.buildFilterQuery(  EntityType.ASSET, assetType, businessEntity, request, ctx, 10000);
            entityDataTransformer.fetchFilterValues(ctx, request, businessEntity, query);
        }
        if (Set.of("3.1x","3.3.2x","3.3.3x").contains(version.getVersion()) && request != null && request.isOwnerRequired()) {
            entityDataTransformer.enrichAssetsWithCustomerId(ctx, allAssets, jwtToken);
        }
        return Flux.fromIterable(allAssets);
    }

    /**
     * Device counterpart of loadAssetsByType, but all work is deferred inside Mono.fromCallable,
     * so nothing runs until subscription and any exception becomes an error signal. No scheduler
     * is set here, so the blocking page loads run on the subscribing thread. The older paged
     * endpoints always use pages of 10000; pageSize (preview count or 100000) feeds only the
     * filter query.
     */
    public Flux<Device> loadDevicesByType(BusinessEntity businessEntity, ViewRequest request, ViewContext ctx, String deviceType, String jwtToken) {
        return Mono.fromCallable(() -> {
            long executionStartTs = System.currentTimeMillis();

            Set<Device> allDevices = Sets.newHashSet();
            Iterable<Device> pageIterable = null;
            TbVersion version = tbVersionChecker.getVersion(jwtToken);
            int pageSize = request != null && request.isPreviewRequest() ? request.getPreviewItemCount() : 100000;
            if ("2.x".equals(version.getVersion())) {
                pageIterable = new PageDataIterable<>(link -> loadDevicesPageV2(ctx, link, null, deviceType, jwtToken), 10000);
            } else if ("3.x".equals(version.getVersion())) {
                pageIterable = new PageDataIterableV3<>(link -> loadDevicesPageV3(ctx, link, null, deviceType, jwtToken), 10000);
            } else if (Set.of("3.1x","3.3.2x","3.3.3x").contains(version.getVersion())) {
                if (request == null) {
                    pageIterable = new PageDataIterableV3<>(link -> loadDevicesPageV3(ctx, link, null, deviceType, jwtToken), 10000);
                } else {
                    EntityDataQuery query = tbFilterQueryBuilder.buildFilterQuery(EntityType.DEVICE, deviceType, businessEntity, request, ctx, pageSize);
                    pageIterable = new PageDataIterableV3Filterable<>(q -> loadDevicesPageV31Filter(ctx, q, jwtToken), query);
                }
            } else {
                throw new IllegalStateException("Tb Version unknown " + version);
            }
            // Stops early once a preview request has the preview count of distinct devices;
            // otherwise every page is consumed.
            for (Device device : pageIterable) {
                allDevices.add(device);
                if (request != null && request.isPreviewRequest() && allDevices.size() == request.getPreviewItemCount()) {
                    break;
                }
            }

            // Filter values use a separate query built with a fixed size of 10000.
            if (Set.of("3.1x","3.3.2x","3.3.3x").contains(version.getVersion()) && request != null) {
                EntityDataQuery query = tbFilterQueryBuilder.buildFilterQuery(EntityType.DEVICE, deviceType, businessEntity, request, ctx, 10000);
                entityDataTransformer.fetchFilterValues(ctx, request, businessEntity, query);
            }

            if (Set.of("3.1x","3.3.2x","3.3.3x").contains(version.getVersion()) && request != null && request.isOwnerRequired()) {
                entityDataTransformer.enrichDevicesWithCustomerId(ctx, allDevices, jwtToken);
            }
            // One tick covers version lookup, all pages, filter values and enrichment, measured
            // from the start of the callable.
            statsCollector.tick("loadDevicesByType", executionStartTs, System.currentTimeMillis(), TickType.OTHER);

            return allDevices;
        }).flatMapIterable(l -> l);
    }

    /**
     * Customer-aware device load: the same paging, filtering and enrichment as loadDevicesByType,
     * with the security user passed to the paged loaders. subscribeOn(boundedElastic) moves the
     * blocking page loads onto Reactor's bounded elastic scheduler instead of the subscriber's
     * thread. Here the older endpoints use pageSize (preview count or 10000), and no stats tick is
     * recorded.
     */
    public Flux<Device> loadDevicesByTypeAndCustomer(BusinessEntity businessEntity, ViewRequest request, ViewContext ctx, String deviceType, JwtSecurityUser secUser, String jwtToken) {
        return Mono.fromCallable(() -> {
            Set<Device> allDevices = Sets.newHashSet();
            Iterable<Device> pageIterable = null;
            TbVersion version = tbVersionChecker.getVersion(jwtToken);
            int pageSize = request != null && request.isPreviewRequest() ? request.getPreviewItemCount() : 10000;
            if ("2.x".equals(version.getVersion())) {
                pageIterable = new PageDataIterable<>(link -> loadDevicesPageV2(ctx, link, secUser, deviceType, jwtToken), pageSize);
            } else if ("3.x".equals(version.getVersion())) {
                pageIterable = new PageDataIterableV3<>(link -> loadDevicesPageV3(ctx, link, secUser, deviceType, jwtToken), pageSize);
            } else if (Set.of("3.1x","3.3.2x","3.3.3x").contains(version.getVersion())) {
                if (request == null) {
                    pageIterable = new PageDataIterableV3<>(link -> loadDevicesPageV3(ctx, link, secUser, deviceType, jwtToken), pageSize);
                } else {
                    EntityDataQuery query = tbFilterQueryBuilder.buildFilterQuery(EntityType.DEVICE, deviceType, businessEntity, request, ctx, pageSize);
                    pageIterable = new PageDataIterableV3Filterable<>(q -> loadDevicesPageV31Filter(ctx, q, jwtToken), query);
                }
            } else {
                throw new IllegalStateException("Tb Version unknown " + version);
            }
            for (Device device : pageIterable) {
                allDevices.add(device);
                if (request != null && request.isPreviewRequest() && allDevices.size() == request.getPreviewItemCount()) {
                    break;
                }
            }

            if (Set.of("3.1x","3.3.2x","3.3.3x").contains(version.getVersion()) && request != null) {
                EntityDataQuery query = tbFilterQueryBuilder.buildFilterQuery(EntityType.DEVICE, deviceType, businessEntity, request, ctx, 10000);
                entityDataTransformer.fetchFilterValues(ctx, request, businessEntity, query);
            }

            if (Set.of("3.1x","3.3.2x","3.3.3x").contains(version.getVersion()) && request != null && request.isOwnerRequired()) {
                entityDataTransformer.enrichDevicesWithCustomerId(ctx, allDevices, jwtToken);
            }

            return allDevices;
        }).subscribeOn(Schedulers.boundedElastic())
          .flatMapIterable(l -> l);
    }

    /**
     * Collects customers visible to the user, blocking on each page during this call. The default
     * page size is PAGE_SIZE, and a preview request shrinks it to the preview count. No filter
     * values or owner enrichment are fetched for customers.
     */
    public Flux<Customer> loadCustomers(BusinessEntity businessEntity, ViewRequest request, ViewContext ctx, JwtSecurityUser secUser, String jwtToken) {
        long executionStartTs = System.currentTimeMillis();

        Set<Customer> allCustomers = Sets.newHashSet();
        Iterable<Customer> pageIterable = null;
        TbVersion version = tbVersionChecker.getVersion(jwtToken);
        int pageSize = request != null && request.isPreviewRequest() ? request.getPreviewItemCount() : PAGE_SIZE;
        if ("2.x".equals(version.getVersion())) {
            pageIterable = new PageDataIterable<>(link -> loadCustomersPageV2(ctx, link, secUser, jwtToken), pageSize);
        } else if ("3.x".equals(version.getVersion())) {
            pageIterable = new PageDataIterableV3<>(link -> loadCustomersPageV3(ctx, link, secUser, jwtToken), pageSize);
        } else if (Set.of("3.1x","3.3.2x","3.3.3x").contains(version.getVersion())) {
            if (request == null) {
                pageIterable = new PageDataIterableV3<>(link -> loadCustomersPageV3(ctx, link, secUser, jwtToken), pageSize);
            } else {
                EntityDataQuery query = tbFilterQueryBuilder.buildFilterQuery(EntityType.CUSTOMER, "", businessEntity, request, ctx, pageSize);
                pageIterable = new PageDataIterableV3Filterable<>(q -> loadCustomersPageV31Filter(ctx, q, jwtToken), query);
            }
        } else {
            throw new IllegalStateException("Tb Version unknown " + version);
        }

        for (Customer customer : pageIterable) {
            allCustomers.add(customer);
            if (request != null && request.isPreviewRequest() && allCustomers.size() == request.getPreviewItemCount()) {
                break;
            }
        }
        statsCollector.tick("loadCustomers", executionStartTs, System.currentTimeMillis(), TickType.OTHER);

        return Flux.fromIterable(allCustomers);
    }

    /**
     * Reads one tenant by id with no view context, so nothing is recorded in a measurement report;
     * an empty body errors through Optional::get.
     */
    public Mono<Tenant> loadTenantById(UUID tenantId, String jwtToken) {
        return tbWebClient.get(new TbWebRequest<>("/api/tenant/" + tenantId,
                        new HashMap<>(),
                        getJwtHeader(jwtToken),
                        new ParameterizedTypeReference<Tenant>() {
                        })
                ).map(TbWebResponse::getResponse).map(Optional::get);
    }

    /**
     * Loads one 2.x asset page and blocks for it. Customer users on PE servers read
     * /api/user/assets, other customer users read their customer's assets by id, and everyone else
     * reads tenant assets. A 404 raised as HttpClientErrorException yields null; any other client
     * error is rethrown.
     */
    private TextPageData<Asset> loadAssetsPageV2(ViewContext ctx, TextPageLink pageLink, JwtSecurityUser secUser, String assetType, String jwtToken) {
        try {
            TbVersion version = tbVersionChecker.getVersion(jwtToken);
            String uri;
            if (isUserCustomer(secUser)) {
                if (version.isPe()) {
                    uri = "/api/user/assets";
                } else {
                    uri = "/api/customer/" + secUser.getCustomerId() + "/assets";
                }
            } else {
                uri = "/api/tenant/assets";
            }

            Map<String, Object> params = searchParamsV2x(pageLink);
            params.put("type", assetType);

            return tbWebClient.get(new TbWebRequest<>(uri,
                    params,
                    getJwtHeader(jwtToken),
                    new ParameterizedTypeReference<TextPageData<Asset>>() {
                    })).map(response -> collectMeasurements(ctx, "loadAssetsPageV2", response))
                    .map(Optional::get)
                    .block();
        } catch (HttpClientErrorException exception) {
            if (exception.getStatusCode() == HttpStatus.NOT_FOUND) {
                return null;
            } else {
                throw exception;
            }
        }
    }

    /**
     * Blocking wrapper so the filterable page iterable can pull asset pages synchronously; a 404
     * raised as HttpClientErrorException gives null.
     */
    private PageData<Asset> loadAssetsPageV31Filter(ViewContext ctx, EntityDataQuery query, String jwtToken) {
        try {
            return loadAssetsPageV31FilterAsync(ctx, query, jwtToken).block();
        } catch (HttpClientErrorException exception) {
            if (exception.getStatusCode() == HttpStatus.NOT_FOUND) {
                return null;
            } else {
                throw exception;
            }
        }
    }

    /**
     * Posts the filter query to the entity-query endpoint and converts the EntityData page into an
     * Asset page with the transformer, leaving it unblocked for callers that stay reactive.
     */
    private Mono<PageData<Asset>> loadAssetsPageV31FilterAsync(ViewContext ctx, EntityDataQuery query, String jwtToken) {
        return tbWebClient.post(new TbWebRequest<>("/api/entitiesQuery/find",
                        getJwtHeader(jwtToken),
                        query,
                        new ParameterizedTypeReference<PageData<EntityData>>() {}))
                .map(response -> collectMeasurements(ctx, "loadAssetsPageV31FilterAsync", response))
                .map(Optional::get)
                .map(entityDataTransformer::entityToAssetPageData);
    }

    /**
     * Loads one raw item page for a query, caching it by the query's string form. The supplier
     * yields a Flux with exactly one PageData, which collectList and block turn into a one-element
     * list. If the cache yields an empty list, iterator().next() throws NoSuchElementException.
     */
    private PageData<Item> loadRawEntityData(ViewContext ctx, EntityDataQuery query, String jwtToken) {
        try {
            // Taken before the cache lookup, so a tick covers the lookup and the fetch; the tick
            // only fires when the supplier actually runs.
            long exchangeStartTs = System.currentTimeMillis();
            String key = "" + query;
            Supplier<Flux<PageData<Item>>> userEntitiesV31FilterSupplier = () -> tbWebClient.post(new TbWebRequest<>("/api/entitiesQuery/find",
                            getJwtHeader(jwtToken),
                            query,
                            new ParameterizedTypeReference<PageData<EntityData>>() {}))
                    .map(response -> collectMeasurements(ctx, "loadRawEntityData", response))
                    .map(Optional::get)
                    .map(page -> entityDataTransformer.entityToItemPageData(page))
                    .doOnNext(l -> statsCollector.tick("loadRawEntityData", exchangeStartTs, System.currentTimeMillis(), TickType.OTHER))
                    .flatMapIterable(Collections::singletonList);

            List<PageData<Item>> data = webClientCachier.getOrFetch("loadRawEntityData", key, jwtToken, userEntitiesV31FilterSupplier, new TypeReference<List<PageData<Item>>>(){})
                    .collectList()
                    .block();
            return data.iterator().next();
        } catch (HttpClientErrorException exception) {
            if (exception.getStatusCode() == HttpStatus.NOT_FOUND) {
                return null;
            } else {
                throw exception;
            }
        }
    }

    /**
     * Fetches devices by id in one GET, sending the ids as a list of strings in the deviceIds
     * parameter. The stats tick runs before Optional::get, so it is recorded even when the body
     * turns out empty. An empty id set still sends the request, with an empty list.
     */
    public Mono<List<Device>> loadDevicesByIdsAsync(ViewContext ctx, Set<UUID> deviceIds, String jwtToken) {
        try {
            long exchangeStartTs = System.currentTimeMillis();
            List<String> strIds = deviceIds.stream().map(UUID::toString).collect(Collectors.toList());
            Map<String, Object> params = new HashMap<>();
            params.put("deviceIds", strIds);

            return tbWebClient.get(new TbWebRequest<>("/api/devices",
                    params,
                    getJwtHeader(jwtToken),
                    new ParameterizedTypeReference<List<Device>>() {}))
                    .map(response -> collectMeasurements(ctx, "loadDevicesByIdsAsync", response))
                    .doOnNext(response -> statsCollector.tick("loadDevicesByIdsAsync", exchangeStartTs, System.currentTimeMillis(), TickType.OTHER))
                    .map(Optional::get);
        } catch (HttpClientErrorException exception) {
            if (exception.getStatusCode() == HttpStatus.NOT_FOUND) {
                return null;
            } else {
                throw exception;
            }
        }
    }

    /**
     * Blocking form of loadDevicesByIdsAsync; a 404 raised as HttpClientErrorException gives null,
     * and other client errors are rethrown.
     */
    public List<Device> loadDevicesByIds(ViewContext ctx, Set<UUID> deviceIds, String jwtToken) {
        try {
            return loadDevicesByIdsAsync(ctx, deviceIds, jwtToken).block();
        } catch (HttpClientErrorException exception) {
            if (exception.getStatusCode() == HttpStatus.NOT_FOUND) {
                return null;
            } else {
                throw exception;
            }
        }
    }

    /**
     * Asset counterpart of loadDevicesByIdsAsync, sending the ids in assetIds; no stats tick is
     * recorded.
     */
    public Mono<List<Asset>> loadAssetsByIdsAsync(ViewContext ctx, Set<UUID> assetIds, String jwtToken) {
        List<String> strIds = assetIds.stream().map(UUID::toString).collect(Collectors.toList());
        Map<String, Object> params = new HashMap<>();
        params.put("assetIds", strIds);

        return tbWebClient.get(new TbWebRequest<>("/api/assets",
                    params,
                    getJwtHeader(jwtToken),
                    new ParameterizedTypeReference<List<Asset>>() {}))
                .map(response -> collectMeasurements(ctx, "loadAssetsByIdsAsync", response))
                .map(Optional::get);
    }

    /**
     * Blocking form of loadAssetsByIdsAsync, with the same null-on-404 rule as the device version.
     */
    public List<Asset> loadAssetsByIds(ViewContext ctx, Set<UUID> assetIds, String jwtToken) {
        try {
            return loadAssetsByIdsAsync(ctx, assetIds, jwtToken).block();
        } catch (HttpClientErrorException exception) {
            if (exception.getStatusCode() == HttpStatus.NOT_FOUND) {
                return null;
            } else {
                throw exception;
            }
        }
    }

    /**
     * Loads one 3.x asset page with the same URI choice as loadAssetsPageV2, using page number and
     * size instead of cursor offsets, plus the type filter.
     */
    private PageData<Asset> loadAssetsPageV3(ViewContext ctx, PageLink pageLink, JwtSecurityUser secUser, String assetType, String jwtToken) {
        try {
            TbVersion version = tbVersionChecker.getVersion(jwtToken);
            Map<String, Object> params = searchParamsV3x(pageLink);
            params.put("type", assetType);
            String uri;
            if (isUserCustomer(secUser)) {
                if (version.isPe()) {
                    uri = "/api/user/assets";
                } else {
                    uri = "/api/customer/" + secUser.getCustomerId() + "/assets";
                }
            } else {
                uri = "/api/tenant/assets";
            }

            return tbWebClient.get(new TbWebRequest<>(uri,
                    params,
                    getJwtHeader(jwtToken),
                    new ParameterizedTypeReference<PageData<Asset>>() {
                    })).map(response -> collectMeasurements(ctx, "loadAssetsPageV3", response))
                    .map(Optional::get)
                    .block();
        } catch (HttpClientErrorException e) {
            if (e.getStatusCode() == HttpStatus.NOT_FOUND) {
                return null;
            } else {
                throw e;
            }
        }
    }

    /**
     * Loads one 2.x device page; URI choice matches the asset loader with /devices in place of
     * /assets, and the device type is added to the cursor parameters.
     */
    private TextPageData<Device> loadDevicesPageV2(ViewContext ctx, TextPageLink pageLink, JwtSecurityUser secUser, String deviceType, String jwtToken) {
        try {
            TbVersion version = tbVersionChecker.getVersion(jwtToken);
            Map<String, Object> params = searchParamsV2x(pageLink);
            params.put("type", deviceType);
            String uri;
            if (isUserCustomer(secUser)) {
                if (version.isPe()) {
                    uri = "/api/user/devices";
                } else {
                    uri = "/api/customer/" + secUser.getCustomerId() + "/devices";
                }
            } else {
                uri = "/api/tenant/devices";
            }
            return tbWebClient.get(new TbWebRequest<>(uri,
                    params,
                    getJwtHeader(jwtToken),
                    new ParameterizedTypeReference<TextPageData<Device>>() {
                    })).map(response -> collectMeasurements(ctx, "loadDevicesPageV2", response))
                    .map(Optional::get)
                    .block();
        } catch (HttpClientErrorException exception) {
            if (exception.getStatusCode() == HttpStatus.NOT_FOUND) {
                return null;
            } else {
                throw exception;
            }
        }
    }

    /**
     * Posts a filter or relation query and converts the EntityData page into a Device page; used
     * unblocked by findRelatedDevices and through the blocking wrapper by the device iterables.
     */
    private Mono<PageData<Device>> loadDevicesPageV31FilterAsync(ViewContext ctx, EntityDataQuery query, String jwtToken) {
        return tbWebClient.post(new TbWebRequest<>("/api/entitiesQuery/find",
                        getJwtHeader(jwtToken),
                        query,
                        new ParameterizedTypeReference<PageData<EntityData>>() {}))
                .map(response -> collectMeasurements(ctx, "loadDevicesPageV31FilterAsync", response))
                .map(Optional::get)
                .map(page -> entityDataTransformer.entityToDevicePageData(page));
    }

    /**
     * Blocking wrapper for the device iterables; a 404 raised as HttpClientErrorException gives
     * null.
     */
    private PageData<Device> loadDevicesPageV31Filter(ViewContext ctx, EntityDataQuery query, String jwtToken) {
        try {
            return loadDevicesPageV31FilterAsync(ctx, query, jwtToken).block();
        } catch (HttpClientErrorException exception) {
            if (exception.getStatusCode() == HttpStatus.NOT_FOUND) {
                return null;
            } else {
                throw exception;
            }
        }
    }

    /**
     * Loads one 3.x device page with the same URI choice as the 2.x loader and page number and
     * size parameters.
     */
    private PageData<Device> loadDevicesPageV3(ViewContext ctx, PageLink pageLink, JwtSecurityUser secUser, String deviceType, String jwtToken) {
        try {
            TbVersion version = tbVersionChecker.getVersion(jwtToken);
            Map<String, Object> params = searchParamsV3x(pageLink);
            params.put("type", deviceType);
            String uri;
            if (isUserCustomer(secUser)) {
                if (version.isPe()) {
                    uri = "/api/user/devices";
                } else {
                    uri = "/api/customer/" + secUser.getCustomerId() + "/devices";
                }
            } else {
                uri = "/api/tenant/devices";
            }

            return tbWebClient.get(new TbWebRequest<>(uri,
                    params,
                    getJwtHeader(jwtToken),
                    new ParameterizedTypeReference<PageData<Device>>() {
                    })).map(response -> collectMeasurements(ctx, "loadDevicesPageV3", response))
                    .map(Optional::get)
                    .block();
        } catch (HttpClientErrorException e) {
            if (e.getStatusCode() == HttpStatus.NOT_FOUND) {
                return null;
            } else {
                throw e;
            }
        }
    }

    /**
     * Loads one 2.x customer page. PE customer users read /api/user/customers, other customer
     * users read their own customer by id, and tenant users read /api/customers.
     */
    private TextPageData<Customer> loadCustomersPageV2(ViewContext ctx, TextPageLink pageLink, JwtSecurityUser secUser, String jwtToken) {
        try {
            TbVersion version = tbVersionChecker.getVersion(jwtToken);
            Map<String, Object> params = searchParamsV2x(pageLink);
            String uri;
            if (isUserCustomer(secUser)) {
                if (version.isPe()) {
                    uri = "/api/user/customers";
                } else {
                    uri = "/api/customer/" + secUser.getCustomerId();
                }
            } else {
                uri = "/api/customers";
            }

            // Non-PE customer users get their own single customer, wrapped into a one-item page
            if (isUserCustomer(secUser) && !version.isPe()) {
                // The single customer becomes a one-item TextPageData with a null next link and a
                // false has-next flag; the cursor parameters are still sent with the request.
                return tbWebClient.get(new TbWebRequest<>(uri,
                        params,
                        getJwtHeader(jwtToken),
                        new ParameterizedTypeReference<Customer>() {
                        })).map(response -> collectMeasurements(ctx, "loadCustomersPageV2", response))
                        .map(Optional::get)
                        .map(customer -> new TextPageData<>(List.of(customer), null, false))
                        .block();
            }

            return tbWebClient.get(new TbWebRequest<>(uri,
                    params,
                    getJwtHeader(jwtToken),
                    new ParameterizedTypeReference<TextPageData<Customer>>() {
                    })).map(response -> collectMeasurements(ctx, "loadCustomersPageV2", response))
                    .map(Optional::get)
                    .block();
        } catch (HttpClientErrorException exception) {
            if (exception.getStatusCode() == HttpStatus.NOT_FOUND) {
                return null;
            } else {
                throw exception;
            }
        }
    }

    /**
     * 3.x customer page loader with the same URI choice and single-customer case as the 2.x
     * version.
     */
    private PageData<Customer> loadCustomersPageV3(ViewContext ctx, PageLink pageLink, JwtSecurityUser secUser, String jwtToken) {
        try {
            TbVersion version = tbVersionChecker.getVersion(jwtToken);
            Map<String, Object> params = searchParamsV3x(pageLink);

            String uri;
            if (isUserCustomer(secUser)) {
                if (version.isPe()) {
                    uri = "/api/user/customers";
                } else {
                    uri = "/api/customer/" + secUser.getCustomerId();
                }
            } else {
                uri = "/api/customers";
            }

            // Non-PE customer users get their own single customer, wrapped into a one-item page
            if (isUserCustomer(secUser) && !version.isPe()) {
                // The single customer is wrapped as a PageData holding one item, built with counts
                // of one and a false flag.
                return tbWebClient.get(new TbWebRequest<>(uri,
                        params,
                        getJwtHeader(jwtToken),
                        new ParameterizedTypeReference<Customer>() {
                        })).map(response -> collectMeasurements(ctx, "loadCustomersPageV3", response))
                        .map(Optional::get)
                        .map(customer -> new PageData<>(
                                List.of(customer),
                                1,
                                1L
                                , false))
                        .block();
            }

            return tbWebClient.get(new TbWebRequest<>(uri,
                    params,
                    getJwtHeader(jwtToken),
                    new ParameterizedTypeReference<PageData<Customer>>() {
                    })).map(response -> collectMeasurements(ctx, "loadCustomersPageV3", response))
                    .map(Optional::get)
                    .block();
        } catch (HttpClientErrorException exception) {
            if (exception.getStatusCode() == HttpStatus.NOT_FOUND) {
                return null;
            } else {
                throw exception;
            }
        }
    }

    /**
     * Posts the filter query to the entity-query endpoint and converts the result into a Customer
     * page, blocking so the filterable iterable in loadCustomers can consume it; a 404 raised as
     * HttpClientErrorException gives null.
     */
    private PageData<Customer> loadCustomersPageV31Filter(ViewContext ctx, EntityDataQuery query, String jwtToken) {
        try {
            return tbWebClient.post(new TbWebRequest<>("/api/entitiesQuery/find",
                            getJwtHeader(jwtToken),
                            query,
                            new ParameterizedTypeReference<PageData<EntityData>>() {}))
                    .map(response -> collectMeasurements(ctx, "loadCustomersPageV31Filter", response))
                    .map(Optional::get)
                    .map(page -> entityDataTransformer.entityToCustomerPageData(page))
                    .block();
        } catch (HttpClientErrorException exception) {
            if (exception.getStatusCode() == HttpStatus.NOT_FOUND) {
                return null;
            } else {
                throw exception;
            }
        }
    }

    /**
     * Reads one attribute key of one entity in the given scope and emits each AttributeData
     * returned. The key is appended to the measurement name, so timing is recorded per key, for
     * example "loadAttribute_temperature".
     */
    public Flux<AttributeData> loadAttribute(ViewContext ctx, String entityType, UUID entityId,
                                             String scope, String key, String jwtToken) {

        Map<String, Object> params = new HashMap<>();
        params.put("keys", key);
        String uri = "/api/plugins/telemetry/" + entityType + "/" + entityId + "/values/attributes/" + scope;

        return tbWebClient.get(new TbWebRequest<>(uri,
                params,
                getJwtHeader(jwtToken),
                new ParameterizedTypeReference<List<AttributeData>>() {
                })).map(response -> collectMeasurements(ctx, "loadAttribute_" + key, response))
                .map(Optional::get)
                .flatMapIterable(l -> l);

    }

    /**
     * Loads a time-series range for one key, ordered ascending, with the server-side interval,
     * aggregation and limit, through the telemetry cache. The stats tick lives inside the
     * supplier, so it fires only when the supplier runs, measured from this method's start.
     */
    public Mono<Map<String, List<TsData>>> loadTelemetry(ViewContext ctx, String entityType, UUID entityId, String key,
                                                            long startTs, long endTs, long interval, String agg, int pageSize, String jwtToken) {
        long executionStartTs = System.currentTimeMillis();

        Map<String, Object> params = new HashMap<>();
        params.put("keys", key);
        params.put("startTs", startTs);
        params.put("endTs", endTs);
        params.put("interval", interval);
        params.put("agg", agg);
        params.put("orderBy", "ASC");
        params.put("limit", pageSize);
        String uri = "/api/plugins/telemetry/" + entityType + "/" + entityId + "/values/timeseries";

        Supplier<Mono<Map<String, List<TsData>>>> loadTelemetrySupplier = () -> tbWebClient.get(new TbWebRequest<>(uri,
                        params,
                        getJwtHeader(jwtToken),
                        new ParameterizedTypeReference<Map<String, List<TsData>>>() {
                        })).map(response -> collectMeasurements(ctx, "loadTelemetry_" + key, response))
                        .map(Optional::get)
                .doOnNext(l -> statsCollector.tick("loadTelemetry_" + key, executionStartTs, System.currentTimeMillis(), TickType.OTHER));

        // StringUtils.join with varargs concatenates the values with no separator; entityType
        // "DEVICE", key "temp", startTs 10, endTs 20, interval 5, agg "AVG" and pageSize 100 give
        // "DEVICE" + id + "temp10205AVG100".
        String cacheKey = StringUtils.join(entityType, entityId, key, startTs, endTs, interval, agg, pageSize);

        return webClientCachier.getOrFetchTelemetry(cacheKey, jwtToken, loadTelemetrySupplier);
    }

    /**
     * Same endpoint as loadTelemetry but only the key is sent, with no time range, interval or
     * limit, and the result bypasses the cache.
     */
    public Mono<Map<String, List<TsData>>> loadLatestTelemetry(ViewContext ctx, String entityType, UUID entityId, String key, String jwtToken) {
        Map<String, Object> params = new HashMap<>();
        params.put("keys", key);
        String uri = "/api/plugins/telemetry/" + entityType + "/" + entityId + "/values/timeseries";

        return tbWebClient.get(new TbWebRequest<>(uri,
                params,
                getJwtHeader(jwtToken),
                new ParameterizedTypeReference<Map<String, List<TsData>>>() {
                })).map(response -> collectMeasurements(ctx, "loadLatestTelemetry_" + key, response))
                .map(Optional::get);
    }

    /**
     * Posts a batch of time-series entries for one entity and returns the Boolean body. The log
     * line counts entries and their key/value pairs: three entries with two values each log tsSize
     * 3 and keyValuePairs 6.
     */
    public Mono<Boolean> sendTelemetry(ViewContext ctx, String entityType, UUID entityId, String jwtToken, List<TbDataEntry> telemetryRequest) {
        int tsRecords = telemetryRequest.size();
        int keyValuePairs = telemetryRequest.stream().mapToInt(r -> r.getValues().size()).sum();
        log.info("Save TB telemetry for {} tsSize {} keyValuePairs {}", entityId, tsRecords, keyValuePairs);

        String uri = "/api/plugins/telemetry/" + entityType + "/" + entityId + "/timeseries/ANY";
        return tbWebClient.post(new TbWebRequest<>(uri,
                getJwtHeader(jwtToken),
                telemetryRequest,
                new ParameterizedTypeReference<Boolean>() {
                })).map(response -> collectMeasurements(ctx, "sendTelemetry", response))
                .map(Optional::get);
    }

    /**
     * Returns all widget bundles as raw JSON text, asking the server to sort them by title in
     * ascending order.
     */
    public Mono<String> loadAllWidgetBundles(ViewContext ctx, String jwtToken) {
        Map<String, Object> params = new HashMap<>();
        params.put("sortProperty", "title");
        params.put("sortOrder", "ASC");

        return tbWebClient.get(new TbWebRequest<>("/api/widgetsBundles",
                params,
                getJwtHeader(jwtToken),
                new ParameterizedTypeReference<String>() {
                })).map(response -> collectMeasurements(ctx, "loadAllWidgetBundles", response))
                .map(Optional::get);

    }

    /**
     * Lists non-system widget types of one bundle as raw JSON text; the flag is sent as the string
     * "false", and no measurement is recorded since no context is passed.
     */
    public Mono<String> loadWidgetTypes(String bundleAlias, String jwtToken) {
        Map<String, Object> params = new HashMap<>();
        params.put("isSystem", "false");
        params.put("bundleAlias", bundleAlias);

        return tbWebClient.get(new TbWebRequest<>("/api/widgetTypes",
                params,
                getJwtHeader(jwtToken),
                new ParameterizedTypeReference<String>() {
                })).map(TbWebResponse::getResponse)
                .map(Optional::get);
    }

    /**
     * Reads one widget type as raw JSON text; the id goes into the path without any checks.
     */
    public Mono<String> loadWidgetTypeById(String id, String jwtToken) {

        return tbWebClient.get(new TbWebRequest<>("/api/widgetType/" + id,
                new HashMap<>(),
                getJwtHeader(jwtToken),
                new ParameterizedTypeReference<String>() {
                })).map(TbWebResponse::getResponse)
                .map(Optional::get);
    }

    /**
     * Posts the JsonNode as the widget type body and returns the server's reply as raw text.
     */
    public Mono<String> updateWidgetType(JsonNode node, String jwtToken) {
        return tbWebClient.post(new TbWebRequest<>("/api/widgetType",
                getJwtHeader(jwtToken),
                node,
                new ParameterizedTypeReference<String>() {
                })).map(TbWebResponse::getResponse)
                .map(Optional::get);
    }

    /**
     * The bundle arrives as already-serialized JSON text, so Content-Type is set to
     * application/json on this request's own header copy before posting.
     */
    public Mono<String> uploadWidgetBundle(ViewContext ctx, String widgetBundle, String jwtToken) {
        HttpHeaders httpHeaders = getJwtHeader(jwtToken);
        httpHeaders.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON.toString());
        TbWebRequest<String> request = new TbWebRequest<>("/api/widgetsBundle",
                httpHeaders,
                widgetBundle,
                new ParameterizedTypeReference<String>() {
                });

        return tbWebClient.post(request)
                .map(response -> collectMeasurements(ctx, "uploadWidgetBundle", response))
                .map(Optional::get);
    }

    /**
     * Same as uploadWidgetBundle but posts a widget type; the JSON body text is sent unchanged.
     */
    public Mono<String> uploadWidgetType(ViewContext ctx, String widgetType, String jwtToken) {
        HttpHeaders httpHeaders = getJwtHeader(jwtToken);
        httpHeaders.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON.toString());
        TbWebRequest<String> request = new TbWebRequest<>("/api/widgetType",
                httpHeaders,
                widgetType,
                new ParameterizedTypeReference<String>() {
                });

        return tbWebClient.post(request)
                .map(response -> collectMeasurements(ctx, "uploadWidgetType", response))
                .map(Optional::get);
    }

    /**
     * Requests only page 0 with a page size of 1000, so at most the first 1000 tenant dashboards
     * come back, as raw JSON text.
     */
    public Mono<String> loadAllDashboards(ViewContext ctx, String jwtToken) {
        Map<String, Object> params = new HashMap<>();
        params.put("pageSize", 1000);
        params.put("page", 0);

        return tbWebClient.get(new TbWebRequest<>("/api/tenant/dashboards",
                params,
                getJwtHeader(jwtToken),
                new ParameterizedTypeReference<String>() {
                })).map(response -> collectMeasurements(ctx, "loadAllDashboards", response))
                .map(Optional::get);
    }

    /**
     * Reads one dashboard by id as raw JSON text.
     */
    public Mono<String> loadDashboardById(ViewContext ctx, UUID dashboardId, String jwtToken) {
        String uri = "/api/dashboard/" + dashboardId.toString();
        return tbWebClient.get(new TbWebRequest<>(uri,
                getJwtHeader(jwtToken),
                new ParameterizedTypeReference<String>() {
                })).map(response -> collectMeasurements(ctx, "loadDashboardById", response))
                .map(Optional::get);
    }

    /**
     * Saves dashboard JSON text with an explicit application/json content type and returns the
     * server's reply as text.
     */
    public Mono<String> saveDashboard(ViewContext ctx, String dashboardJson, String jwtToken) {
        HttpHeaders httpHeaders = getJwtHeader(jwtToken);
        httpHeaders.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON.toString());
        TbWebRequest<String> request = new TbWebRequest<>("/api/dashboard",
                httpHeaders,
                dashboardJson,
                new ParameterizedTypeReference<String>() {
                });

        return tbWebClient.post(request)
                .map(response -> collectMeasurements(ctx, "saveDashboard", response))
                .map(Optional::get);
    }

    /**
     * Reads alarms for one entity between startTs and endTs as raw JSON text; the path uses the
     * BusinessEntityType's string form. A "2.x" server gets the count as limit, every other
     * version gets page 0 with pageSize: limit 50 sends {limit=50} to 2.x and {page=0,
     * pageSize=50} otherwise.
     */
    public Mono<String> loadAlarms(ViewContext ctx, BusinessEntityType entityType, UUID entityId, String jwtToken, long startTs, long endTs, int limit) {
        TbVersion version = tbVersionChecker.getVersion(jwtToken);
        Map<String, Object> params = new HashMap<>();
        params.put("startTime", startTs);
        params.put("endTime", endTs);
        String uri = "/api/alarm/" + entityType + "/" + entityId;
        if (version.getVersion().equals("2.x")) {
            params.put("limit", limit);
        } else {
            params.put("page", 0);
            params.put("pageSize", limit);
        }

        return tbWebClient.get(new TbWebRequest<>(uri,
                params,
                getJwtHeader(jwtToken),
                new ParameterizedTypeReference<String>() {
                })).map(response -> collectMeasurements(ctx, "loadAlarms", response))
                .map(Optional::get);
    }

    /**
     * The request is marked with suppressNotFoundError and the Optional body is returned without
     * Optional::get, so a missing body reaches the caller as Optional.empty instead of an error.
     */
    public Mono<Optional<WhiteLabelingParams>> loadCurrentWhiteLabelParams(ViewContext ctx, String jwtToken) {
        String uri = "/api/whiteLabel/currentWhiteLabelParams";
        TbWebRequest<WhiteLabelingParams> request = new TbWebRequest<>(uri,
                getJwtHeader(jwtToken),
                new ParameterizedTypeReference<WhiteLabelingParams>() {
                }).suppressNotFoundError();
        return tbWebClient.get(request)
                .map(response -> collectMeasurements(ctx, "loadCurrentWhiteLabelParams", response));
    }

}
