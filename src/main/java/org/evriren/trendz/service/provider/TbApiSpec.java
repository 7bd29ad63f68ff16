/*
 * Builds WebClient requests for the remote platform's REST API. Each method only sets the method,
 * URI and body and returns the spec, so nothing is sent until the caller retrieves the response.
 * V2 methods page with limit and offsets from a TextPageLink; V3 methods page with page and
 * pageSize from a PageLink. The user-scoped methods ask TbVersionChecker, using the JWT, whether
 * the server is PE: on PE they pick a user endpoint, otherwise a path under the given customer id.
 * The tenant and id-based methods use fixed paths.
 */
package org.evriren.trendz.service.provider;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.evriren.server.common.data.asset.AssetSearchQuery;
import org.evriren.server.common.data.device.DeviceSearchQuery;
import org.evriren.server.common.data.page.TextPageLink;
import org.evriren.trendz.service.provider.tb3.PageLink;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityDataQuery;

@Component
public class TbApiSpec {

    private static final Logger log = LoggerFactory.getLogger(TbApiSpec.class);

    @Autowired
    private TbVersionChecker tbVersionChecker;

    /**
     * The search query is serialized as the POST body; the request runs only when the returned
     * spec is used and subscribed.
     */
    public WebClient.RequestHeadersSpec<?> relatedDevices(WebClient webClient, String baseURL, DeviceSearchQuery query) {
        return webClient.post()
                .uri(baseURL + "/api/devices")
                .body(BodyInserters.fromObject(query));
    }

    public WebClient.RequestHeadersSpec<?> relatedAssets(WebClient webClient, String baseURL, AssetSearchQuery query) {
        return webClient.post()
                .uri(baseURL + "/api/assets")
                .body(BodyInserters.fromObject(query));
    }

    public WebClient.RequestHeadersSpec<?> assetTypes(WebClient webClient, String baseURL) {
        return webClient.get()
                .uri(baseURL + "/api/asset/types");
    }

    public WebClient.RequestHeadersSpec<?> deviceTypes(WebClient webClient, String baseURL) {
        return webClient.get()
                .uri(baseURL + "/api/device/types");
    }

    /**
     * Vararg URI variables are filled by position, so fromId fills {fromId} and entityType fills
     * {fromType}.
     */
    public WebClient.RequestHeadersSpec<?> relationByFrom(WebClient webClient, String baseURL, UUID fromId, String entityType) {
        return webClient.get()
                .uri(baseURL + "/api/relations?fromId={fromId}&fromType={fromType}", fromId, entityType);
    }

    /**
     * Positional filling means the arguments go in template order (type, id, scope), not in
     * parameter order: type fills {entityType}, id fills {entityId} and scope fills {scope}.
     */
    public WebClient.RequestHeadersSpec<?> attrKeys(WebClient webClient, String baseURL, String scope, String type, UUID id) {
        return webClient.get()
                .uri(baseURL + "/api/plugins/telemetry/{entityType}/{entityId}/keys/attributes/{scope}", type, id, scope);
    }

    /**
     * Same positional scheme as attrKeys, without a scope segment.
     */
    public WebClient.RequestHeadersSpec<?> telemetryKeys(WebClient webClient, String baseURL, String type, UUID id) {
        return webClient.get()
                .uri(baseURL + "/api/plugins/telemetry/{entityType}/{entityId}/keys/timeseries", type, id);
    }

    public WebClient.RequestHeadersSpec<?> userAssetsV3(WebClient webClient, String baseURL, String jwtToken,
                                                        PageLink textPageLink, String assetType, UUID customerId) {
        // Map-based expansion looks up each placeholder by name. Spring fails expansion when a
        // named key is missing from the map, and turns a key mapped to null into an empty value.
        Map<String, Object> params = searchParamsV3x(textPageLink);
        params.put("type", assetType);
        String uriPath;
        String uriParams;
        uriPath = "/api/user/assets?";
        uriParams = "page={page}&pageSize={pageSize}&type={type}&textSearch={textSearch}&sortProperty={sortProperty}&sortOrder={sortOrder}";
        // The version is looked up on every call with the caller's token. Both branches below
        // overwrite the path set above.
        TbVersion version = tbVersionChecker.getVersion(jwtToken);
        if (version.isPe()) {
            uriPath = "/api/user/assets?";
        } else {
            // customerId is added only on this branch, because only the customer path template has
            // a {customerId} placeholder.
            params.put("customerId", customerId);
            uriPath = "/api/customer/{customerId}/assets?";
        }
        return webClient.get().uri(baseURL + uriPath + uriParams, params);
    }

    public WebClient.RequestHeadersSpec<?> userAssetsV2(WebClient webClient, String baseURL, String jwtToken,
                                                        TextPageLink textPageLink, String assetType, UUID customerId) {
        // Same branching as userAssetsV3, with the V2 limit and offset parameters in place of page
        // and pageSize.
        Map<String, Object> params = searchParamsV2x(textPageLink);
        params.put("type", assetType);
        String uriParams = "limit={limit}&type={type}&idOffset={idOffset}&textOffset={textOffset}&textSearch={textSearch}";
        String uriPath = "/api/user/assets?";
        TbVersion version = tbVersionChecker.getVersion(jwtToken);
        if (version.isPe()) {
            uriPath = "/api/user/assets?";
        } else {
            params.put("customerId", customerId);
            uriPath = "/api/customer/{customerId}/assets?";
        }
        return webClient.get().uri(baseURL + uriPath + uriParams, params);
    }

    public WebClient.RequestHeadersSpec<?> tenantAssetsV2(WebClient webClient, String baseURL, String jwtToken,
                                                        TextPageLink textPageLink, String assetType) {
        // Tenant listings need no version check or customer id; jwtToken is accepted but not used
        // in building the request.
        Map<String, Object> params = searchParamsV2x(textPageLink);
        params.put("type", assetType);
        String uriParams = "limit={limit}&type={type}&idOffset={idOffset}&textOffset={textOffset}&textSearch={textSearch}";
        String uriPath = "/api/tenant/assets?";
        return webClient.get().uri(baseURL + uriPath + uriParams, params);
    }

    public WebClient.RequestHeadersSpec<?> tenantAssetsV3(WebClient webClient, String baseURL, String jwtToken,
                                                          PageLink textPageLink, String assetType) {
        // V3 counterpart of tenantAssetsV2; sort and text search expand empty because
        // searchParamsV3x maps them to null.
        Map<String, Object> params = searchParamsV3x(textPageLink);
        params.put("type", assetType);
        String uriParams = "page={page}&pageSize={pageSize}&type={type}&textSearch={textSearch}&sortProperty={sortProperty}&sortOrder={sortOrder}";
        String uriPath = "/api/tenant/assets?";
        return webClient.get().uri(baseURL + uriPath + uriParams, params);
    }

    public WebClient.RequestHeadersSpec<?> userDevicesV2(WebClient webClient, String baseURL, String jwtToken,
                                                         TextPageLink textPageLink, String deviceType, UUID customerId) {
        Map<String, Object> params = searchParamsV2x(textPageLink);
        params.put("type", deviceType);
        String uriParams = "limit={limit}&type={type}&idOffset={idOffset}&textOffset={textOffset}&textSearch={textSearch}";
        // Starts empty but is always replaced by one of the two branches before the URI is built.
        String uriPath = "";
        TbVersion version = tbVersionChecker.getVersion(jwtToken);
        if (version.isPe()) {
            uriPath = "/api/user/devices?";
        } else {
            params.put("customerId", customerId);
            uriPath = "/api/customer/{customerId}/devices?";
        }
        return webClient.get().uri(baseURL + uriPath + uriParams, params);
    }

    /**
     * Posts the whole entity data query as the body to a single endpoint, with no version
     * branching and no use of the token.
     */
    public WebClient.RequestHeadersSpec<?> userEntitiesV31Filter(WebClient webClient, String baseURL, String jwtToken,
                                                                 EntityDataQuery query) {
        String uriPath = "/api/entitiesQuery/find";
        return webClient.post().uri(baseURL + uriPath).body(BodyInserters.fromObject(query));
    }

    /**
     * The ids are joined with commas and expanded into the deviceIds placeholder.
     */
    public WebClient.RequestHeadersSpec<?> deviceByIds(WebClient webClient, String baseURL, String[] deviceIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("deviceIds", String.join(",", deviceIds));
        String uriParams = "deviceIds={deviceIds}";
        String uriPath = "/api/devices?";
        return webClient.get().uri(baseURL + uriPath + uriParams, params);
    }

    /**
     * Same scheme as deviceByIds: the ids are joined with commas into one assetIds value.
     */
    public WebClient.RequestHeadersSpec<?> assetByIds(WebClient webClient, String baseURL, String[] assetIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("assetIds", String.join(",", assetIds));
        String uriParams = "assetIds={assetIds}";
        String uriPath = "/api/assets?";
        return webClient.get().uri(baseURL + uriPath + uriParams, params);
    }

    public WebClient.RequestHeadersSpec<?> userDevicesV3(WebClient webClient, String baseURL, String jwtToken,
                                                         PageLink textPageLink, String deviceType, UUID customerId) {
        // V3 counterpart of userDevicesV2, choosing between the same two device paths.
        Map<String, Object> params = searchParamsV3x(textPageLink);
        params.put("type", deviceType);
        String uriParams = "page={page}&pageSize={pageSize}&type={type}&textSearch={textSearch}&sortProperty={sortProperty}&sortOrder={sortOrder}";
        String uriPath = "";
        TbVersion version = tbVersionChecker.getVersion(jwtToken);
        if (version.isPe()) {
             uriPath = "/api/user/devices?";
        } else {
            params.put("customerId", customerId);
            uriPath = "/api/customer/{customerId}/devices?";
        }
        return webClient.get().uri(baseURL + uriPath + uriParams, params);
    }

    public WebClient.RequestHeadersSpec<?> tenantDevicesV2(WebClient webClient, String baseURL, String jwtToken,
                                                           TextPageLink textPageLink, String deviceType) {
        // Tenant device listing with V2 paging; the token is not used.
        Map<String, Object> params = searchParamsV2x(textPageLink);
        params.put("type", deviceType);
        String uriParams = "limit={limit}&type={type}&idOffset={idOffset}&textOffset={textOffset}&textSearch={textSearch}";
        String uriPath = "/api/tenant/devices?";
        return webClient.get().uri(baseURL + uriPath + uriParams, params);
    }

    public WebClient.RequestHeadersSpec<?> tenantDevicesV3(WebClient webClient, String baseURL, String jwtToken,
                                                           PageLink textPageLink, String deviceType) {
        // Tenant device listing with V3 paging; the token is not used.
        Map<String, Object> params = searchParamsV3x(textPageLink);
        params.put("type", deviceType);
        String uriParams = "page={page}&pageSize={pageSize}&type={type}&textSearch={textSearch}&sortProperty={sortProperty}&sortOrder={sortOrder}";
        String uriPath = "/api/tenant/devices?";
        return webClient.get().uri(baseURL + uriPath + uriParams, params);
    }

    public WebClient.RequestHeadersSpec<?> userCustomersV2(WebClient webClient, String baseURL, String jwtToken,
                                                           TextPageLink textPageLink, UUID customerId) {
        // Non-PE servers get a single-customer lookup instead of a paged list, so the paging
        // values in the map go unused there.
        Map<String, Object> params = searchParamsV2x(textPageLink);
        String uriParams = "limit={limit}&idOffset={idOffset}&textOffset={textOffset}&textSearch={textSearch}";
        String uriPath = "/api/user/customers?";
        TbVersion version = tbVersionChecker.getVersion(jwtToken);
        if (version.isPe()) {
            uriPath = "/api/user/customers?";
        } else {
            params.put("customerId", customerId);
            uriPath = "/api/customer/{customerId}";
            // Clearing the query template means the request is just /api/customer/{id}; the unused
            // map entries are ignored by expansion.
            uriParams = "";
        }
        return webClient.get().uri(baseURL + uriPath + uriParams, params);
    }

    public WebClient.RequestHeadersSpec<?> userCustomersV3(WebClient webClient, String baseURL, String jwtToken,
                                                           PageLink textPageLink, UUID customerId) {
        // Same PE / customer-path split as userCustomersV2, with V3 paging on the PE branch.
        Map<String, Object> params = searchParamsV3x(textPageLink);
        String uriParams = "page={page}&pageSize={pageSize}&textSearch={textSearch}&sortProperty={sortProperty}&sortOrder={sortOrder}";
        String uriPath = "/api/user/customers?";
        TbVersion version = tbVersionChecker.getVersion(jwtToken);
        if (version.isPe()) {
            uriPath = "/api/user/customers?";
        } else {
            params.put("customerId", customerId);
            uriPath = "/api/customer/{customerId}";
            uriParams = "";
        }
        return webClient.get().uri(baseURL + uriPath + uriParams, params);
    }

    public WebClient.RequestHeadersSpec<?> tenantCustomersV2(WebClient webClient, String baseURL, String jwtToken,
                                                             TextPageLink textPageLink) {
        // Tenant customer listing with V2 paging; the token is not used.
        Map<String, Object> params = searchParamsV2x(textPageLink);
        String uriParams = "limit={limit}&idOffset={idOffset}&textOffset={textOffset}&textSearch={textSearch}";
        String uriPath = "/api/customers?";
        return webClient.get().uri(baseURL + uriPath + uriParams, params);
    }

    public WebClient.RequestHeadersSpec<?> tenantCustomersV3(WebClient webClient, String baseURL, String jwtToken,
                                                             PageLink textPageLink) {
        // Tenant customer listing with V3 paging; the token is not used.
        Map<String, Object> params = searchParamsV3x(textPageLink);
        String uriParams = "page={page}&pageSize={pageSize}&textSearch={textSearch}&sortProperty={sortProperty}&sortOrder={sortOrder}";
        String uriPath = "/api/customers?";
        return webClient.get().uri(baseURL + uriPath + uriParams, params);
    }

    /**
     * Copies the four V2 paging fields by name so that they match the placeholders in the V2
     * templates.
     */
    private Map<String, Object> searchParamsV2x(TextPageLink textPageLink) {
        Map<String, Object> params = new HashMap<>();
        params.put("limit", textPageLink.getLimit());
        params.put("idOffset", textPageLink.getIdOffset());
        params.put("textOffset", textPageLink.getTextOffset());
        params.put("textSearch", textPageLink.getTextSearch());
        return params;
    }

    /**
     * Only page and pageSize come from the page link. sortProperty, sortOrder and textSearch are
     * put in as null so that their placeholders find a key and expand to empty values.
     */
    private Map<String, Object> searchParamsV3x(PageLink textPageLink) {
        Map<String, Object> params = new HashMap<>();
        params.put("pageSize", textPageLink.getPageSize());
        params.put("page", textPageLink.getPage());
        params.put("sortProperty", null);
        params.put("sortOrder", null);
        params.put("textSearch", null);
        return params;
    }

}
