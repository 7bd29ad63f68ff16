/*
 * Works out once which API generation the configured server exposes and whether it is the PE
 * edition, and caches the answer for all later getVersion calls. The order of detection is fixed.
 * A manually configured version wins. Otherwise the code reads /api/system/info and maps the
 * reported version to a label. Only when that endpoint answers 404 does it probe endpoints typical
 * of each API generation, using the caller's JWT. The configured default version is used when the
 * reported version is unknown or unsupported, or when no probe answers, but only if
 * use-default-set is enabled. All requests go through the single WebClient built in the
 * constructor and block until a response arrives.
 */
package org.evriren.trendz.service.provider;

import com.fasterxml.jackson.databind.JsonNode;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.client.reactive.ClientHttpConnector;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.evriren.server.common.data.Device;
import org.evriren.server.common.data.asset.Asset;
import org.evriren.server.common.data.group.EntityGroupInfo;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.server.common.data.page.TextPageData;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.security.TokenExtractor;
import org.evriren.trendz.service.SystemConfigService;
import org.evriren.trendz.service.provider.tb3.PageData;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.DeviceTypeFilter;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityData;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityDataPageLink;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityDataQuery;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityDataSortOrder;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityKey;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityKeyType;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.KeyFilter;

import reactor.netty.http.client.HttpClient;

/**
 * Helps to understand which EvriRen version we work with
 */
@Component
public class TbVersionChecker {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(TbVersionChecker.class);
    /**
     * Matches three single digits, each pair separated by any one character. find takes the first
     * match, so "3.4.1PE" yields "3.4.1".
     */
    private static final Pattern VERSION_STRING_PATTERN = Pattern.compile("\\d.\\d.\\d");

    /**
     * Labels stored in TbVersion. The system info path only ever produces TB_333x_VERSION, while
     * the other labels come from probing; default and manual versions take their label straight
     * from configuration.
     */
    public static final String TB_2x_VERSION = "2.x";
    public static final String TB_3x_VERSION = "3.x";
    public static final String TB_31x_VERSION = "3.1x";
    public static final String TB_332x_VERSION = "3.3.2x";
    public static final String TB_333x_VERSION = "3.3.3x";

    @Autowired
    private SystemConfigService systemConfigService;

    @Autowired
    private TokenExtractor tokenExtractor;

    /**
     * The default-* settings apply only when detection cannot settle on a supported version.
     */
    @Value("${tb.api.version-checker.use-default-set}")
    private boolean useDefaultSet;
    @Value("${tb.api.version-checker.default-version}")
    private String defaultVersionNumber;

    @Value("${tb.api.version-checker.default-pe}")
    private boolean defaultPe;

    /**
     * When enabled, the manual-* settings override all detection, and no request is made.
     */
    @Value("${tb.api.version-checker.use-manual-set}")
    private boolean useManualSet;

    @Value("${tb.api.version-checker.manual-version}")
    private String manualVersionNumber;

    @Value("${tb.api.version-checker.manual-pe}")
    private boolean manualPe;



    private final WebClient webClient;
    private final String baseURL;
    /**
     * Built lazily from the properties by getDefaultVersion and getManualVersion, and then reused.
     */
    private volatile TbVersion defaultVersion;
    private volatile TbVersion manualVersion;

    /**
     * The cached detection result. Once it is set, getVersion returns it without any further
     * requests.
     */
    private TbVersion currentVersion;

    /**
     * Builds a client SSL context with Netty's defaults and no further options, wraps it in a
     * Reactor connector, and gives the WebClient the API URL as its base.
     */
    public TbVersionChecker(@Value("${tb.api.url}") String tbApiUrl) throws Exception {

        this.baseURL = tbApiUrl;

        SslContext sslContext = SslContextBuilder
                .forClient()
                .build();

        HttpClient secure = HttpClient.create().secure(t -> t.sslContext(sslContext));
        ClientHttpConnector httpConnector = new ReactorClientHttpConnector(secure);

        this.webClient = WebClient.builder().baseUrl(tbApiUrl).clientConnector(httpConnector).build();
    }

    public TbVersion getVersion(String jwtToken) {
        // Fast path: after the first successful detection, no locking is needed.
        if (this.currentVersion != null) {
            return this.currentVersion;
        }
        synchronized (this) {
            // Checked again inside the lock, so that threads racing on the first call run
            // detection only once.
            if (this.currentVersion != null) {
                return this.currentVersion;
            }

            //1. Try to use manual set
            if (useManualSet) {
                this.currentVersion = getManualVersion();
                log.info("Tb Version set manually: {}", currentVersion);
                return this.currentVersion;
            }

            // secUser tells the probes whether to use tenant or customer-scoped listing paths.
            JwtSecurityUser secUser = getSecUser(jwtToken);

            //2. Attempt to fetch version using server api
            Optional<TbVersion> fetchedVersion = fetchVersion(jwtToken);
            // Only a 404 from the info endpoint gives an empty result. Every other failure comes
            // out of fetchVersion as an IllegalStateException and leaves getVersion without
            // setting a version.
            if (fetchedVersion.isPresent()) {
                this.currentVersion = fetchedVersion.get();
            } else {
                TbVersion localVersion = new TbVersion();
                //3. Attempt to guess version by querying tb api entities
                boolean firstCheckSuccess;

                // The 2.x probe runs first. Only if it fails are the 3.x probes tried.
                firstCheckSuccess = isTb2Api(jwtToken, secUser);

                if (firstCheckSuccess) {
                    localVersion.setVersion(TB_2x_VERSION);
                    localVersion.setPe(is2xPe(jwtToken));
                } else {
                    if (isTb3Api(jwtToken, secUser)) {
                        // 3.3.2 is checked before the 3.1 filter API, so a server that answers
                        // both probes is labelled 3.3.2x. The plain 3.x label is used only when
                        // neither answers.
                        if (isTb3_3_2_Api(jwtToken, secUser)) {
                            localVersion.setVersion(TB_332x_VERSION);
                        } else {
                            if (isTb31FilterApi(jwtToken, secUser)) {
                                localVersion.setVersion(TB_31x_VERSION);
                            } else {
                                localVersion.setVersion(TB_3x_VERSION);
                            }
                        }
                        localVersion.setPe(is3xPe(jwtToken));
                    }
                    else {
                        // None of the generation probes answered.
                        if (useDefaultSet) {
                            localVersion = getDefaultVersion();
                        } else {
                            throw new IllegalStateException("Can't define Evriren version, service is unavailable.");
                        }
                    }
                }
                // On the probing path the detected or default version becomes the cached result. A
                // failing detection throws before this point, so the next call tries again.
                this.currentVersion = localVersion;
            }
            log.info("Tb Version discovered {}", currentVersion);
            return this.currentVersion;
        }
    }

    private Optional<TbVersion> fetchVersion(String jwtToken) {
        // The full URL is built from baseURL, and WebClient uses an absolute URI as given.
        String path = baseURL + "/api/system/info";
        try {
            JsonNode jsonResponse = webClient.get().uri(path)
                    .header("X-Authorization", "Bearer " + jwtToken)
                    .retrieve()
                    .bodyToMono(JsonNode.class)
                    .block();
            // A response without a version field causes a NullPointerException, which the generic
            // catch below wraps.
            String version = jsonResponse.get("version").textValue();
            if("unknown".equals(version)) {
                log.warn("EvriRen service tell the version is unknown!");
                if(useDefaultSet) {
                    return Optional.of(getDefaultVersion());
                } else {
                    // This exception is thrown inside the try, so the generic catch rewraps it as
                    // its cause under the "Fetch version query was failed!" message.
                    throw new IllegalStateException("Can't define Evriren version, unsupported version:" + version);
                }
            }

            // PE is detected by a case-insensitive "pe" anywhere in the raw version string.
            boolean isPe = version.toLowerCase().contains("pe");
            String parsedVersion = getSubstringByRegex(version, VERSION_STRING_PATTERN);
            // 3.3.3 and 3.4.0 through 3.4.3 all map to the 3.3.3x label. For example, "3.4.2PE"
            // gives isPe true with 3.3.3x. A string with no match throws in getSubstringByRegex,
            // and that error is also wrapped.
            switch (parsedVersion) {
                case "3.4.0":
                case "3.4.1":
                case "3.4.2":
                case "3.4.3":
                case "3.3.3":
                    return Optional.of(new TbVersion(isPe,TB_333x_VERSION));
                default:
                    if(useDefaultSet) {
                        return Optional.of(getDefaultVersion());
                    } else {
                        throw new IllegalStateException("Can't define Evriren version, unsupported version:" + parsedVersion);
                    }
            }

        } catch (WebClientResponseException.NotFound e) {
            // Treated as "endpoint absent", which sends getVersion to the probing path.
            return Optional.empty();
        } catch (Exception e) {
            throw new IllegalStateException("Fetch version query was failed!", e);
        }
    }

    /**
     * Requests one asset using 2.x-style limit, idOffset and textOffset paging. A parsed non-null
     * body counts as success, and any exception counts as failure.
     */
    private boolean isTb2Api(String jwtToken, JwtSecurityUser secUser) {
        try {
            Map<String, Object> params = new HashMap<>();
            // The fixed parameter values only need to be accepted by the server; no data has to
            // match them.
            params.put("limit", 1);
            params.put("type", "stubType");
            params.put("idOffset", "fd48a070-aef4-11ea-b3fd-91f05b9b652c");
            params.put("textOffset", " ");
            params.put("textSearch", " ");
            String path = "/api/tenant/assets?";
            // Customer users are sent to the customer-scoped path, with their customer id filled
            // into the {customerId} template variable.
            if (!secUser.getCustomerId().equals(EntityId.NULL_UUID)) {
                params.put("customerId", secUser.getCustomerId());
                path = "/api/customer/{customerId}/assets?";
            }

            // Template variables in the URI are expanded from the params map.
            TextPageData<Asset> page = webClient.get().uri(baseURL + path +
                    "limit={limit}&type={type}&textOffset={textOffset}&textSearch={textSearch}&idOffset={idOffset}", params)
                    .header("X-Authorization", "Bearer " + jwtToken)
                    .retrieve()
                    .bodyToMono(new ParameterizedTypeReference<TextPageData<Asset>>() {
                    })
                    .block();
            return page != null;
        }
        catch(Exception ex) {
            log.warn("TB API v2 not supported - {}", ex.getMessage());
            return false;
        }
    }

    /**
     * Tries the entityGroups endpoint first; if it fails, falls back to a 3.x page/pageSize device
     * listing. Either response counts as a 3.x API.
     */
    private boolean isTb3Api(String jwtToken, JwtSecurityUser secUser) {
        final Map<String, Object> params = new HashMap<>();
        params.put("pageSize", 1);
        params.put("page", 1);
        params.put("type", "stubType");
        params.put("textSearch", " ");
        params.put("sortProperty", "name");
        params.put("sortOrder", "ASC");
        try {
            String path = "/api/entityGroups/DASHBOARD";
            // This path has no template variables, so the params map plays no part in this
            // request.
            List<EntityGroupInfo> page = webClient.get().uri(baseURL + path, params)
                    .header("X-Authorization", "Bearer " + jwtToken)
                    .retrieve()
                    .bodyToMono(new ParameterizedTypeReference<List<EntityGroupInfo>>() {
                    })
                    .block();
            return page != null;
        } catch (Exception ex) {
            log.warn("TB API v3 PE initial not supported - {}", ex.getMessage());
            try {
                String path = "/api/tenant/devices?";
                // The customer-scoped path needs the customer id in the shared params map for
                // template expansion.
                if (!secUser.getCustomerId().equals(EntityId.NULL_UUID)) {
                    params.put("customerId", secUser.getCustomerId());
                    path = "/api/customer/{customerId}/devices?";
                }
                PageData<Device> page = webClient.get().uri(baseURL + path +
                        "page={page}&pageSize={pageSize}&type={type}&textSearch={textSearch}&sortProperty={sortProperty}&sortOrder={sortOrder}", params)
                        .header("X-Authorization", "Bearer " + jwtToken)
                        .retrieve()
                        .bodyToMono(new ParameterizedTypeReference<PageData<Device>>() {
                        })
                        .block();
                return page != null;
            }
            catch(Exception ex2) {
                log.warn("TB API v3 CE not supported - {}", ex2.getMessage());
                return false;
            }
        }
    }


    /**
     * Posts a minimal entity data query: device type "default", page size 10, page 0, sorted by
     * createdTime ascending. Any parsed response shows that the entitiesQuery endpoint exists.
     */
    private boolean isTb31FilterApi(String jwtToken, JwtSecurityUser secUser) {
        try {

            DeviceTypeFilter filter = new DeviceTypeFilter();
            filter.setDeviceType("default");
            filter.setDeviceNameFilter("");

            List<KeyFilter> keyFilters = Collections.emptyList();
            List<EntityKey> entityFields = Collections.emptyList();
            List<EntityKey> latestValues = Collections.emptyList();

            EntityDataSortOrder sortOrder = new EntityDataSortOrder(
                    new EntityKey(EntityKeyType.ENTITY_FIELD, "createdTime"), EntityDataSortOrder.Direction.ASC
            );
            EntityDataPageLink pageLink = new EntityDataPageLink(10, 0, null, sortOrder);
            EntityDataQuery query = new EntityDataQuery(filter, pageLink, entityFields, latestValues, keyFilters);


            PageData<EntityData> page = webClient.post().uri(baseURL + "/api/entitiesQuery/find")
                    .body(BodyInserters.fromValue(query))
                    .header("X-Authorization", "Bearer " + jwtToken)
                    .retrieve()
                    .bodyToMono(new ParameterizedTypeReference<PageData<EntityData>>() {
                    })
                    .block();

            return page != null;
        } catch (Exception ex) {
            log.warn("TB API v3.1_filter not supported - {}", ex.getMessage());
            return false;
        }
    }

    /**
     * Asks for page 0 with size 1. The body is read as a raw String, so any response shape counts
     * as success.
     */
    private boolean isTb3_3_2_Api(String jwtToken, JwtSecurityUser secUser) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("pageSize", 1);
            params.put("page", 0);

            String path = "/api/otaPackages?";
            String otaPackagesPage = webClient.get().uri(baseURL + path +
                    "page={page}&pageSize={pageSize}", params)
                    .header("X-Authorization", "Bearer " + jwtToken)
                    .retrieve()
                    .bodyToMono(new ParameterizedTypeReference<String>() {
                    })
                    .block();
            return otaPackagesPage != null;
        }
        catch(Exception ex) {
            log.warn("TB API v3.3.2 not supported - {}", ex.getMessage());
            return false;
        }
    }

    /**
     * An answer from the entityGroups endpoint is taken as the 3.x PE marker. The empty map is
     * there because the path has no template variables.
     */
    private boolean is3xPe(String jwtToken) {
        try {
            String path = "/api/entityGroups/DASHBOARD";
            List<EntityGroupInfo> page = webClient.get().uri(baseURL + path, new HashMap<>())
                    .header("X-Authorization", "Bearer " + jwtToken)
                    .retrieve()
                    .bodyToMono(new ParameterizedTypeReference<List<EntityGroupInfo>>() {
                    })
                    .block();
            return page != null;
        } catch (Exception ex) {
            log.warn("TB API PEv3 not supported - {}", ex.getMessage());
            return false;
        }
    }

    /**
     * Queries /api/roles with 2.x paging. The body is parsed as a page of assets only to check
     * that it deserializes into a page.
     */
    private boolean is2xPe(String jwtToken) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("limit", 1);
            params.put("type", "GENERIC");
            params.put("idOffset", EntityId.NULL_UUID);
            params.put("textOffset", " ");
            params.put("textSearch", " ");
            TextPageData<Asset> page = webClient.get().uri(baseURL + "/api/roles?" +
                    "limit={limit}&type={type}&idOffset={idOffset}&textSearch={textSearch}&textOffset={textOffset}", params)
                    .header("X-Authorization", "Bearer " + jwtToken)
                    .retrieve()
                    .bodyToMono(new ParameterizedTypeReference<TextPageData<Asset>>() {})
                    .block();
            return page != null;
        } catch(Exception ex) {
            log.warn("TB API PEv2 not supported - {}", ex.getMessage());
            return false;
        }
    }

    /**
     * Builds the version once from the default-* properties under double-checked locking. The
     * warning is logged on every call, not only on the first.
     */
    private TbVersion getDefaultVersion() {
        if (this.defaultVersion == null) {
            synchronized (this) {
                if (this.defaultVersion == null) {
                    this.defaultVersion = new TbVersion(defaultPe, defaultVersionNumber);
                }
            }
        }
        log.warn("Evriren version is not recognized, using default version: {}", this.defaultVersion);
        return this.defaultVersion;
    }

    /**
     * Same lazy construction as getDefaultVersion, using the manual-* properties. The warning is
     * logged on every call.
     */
    private TbVersion getManualVersion() {
        if (this.manualVersion == null) {
            synchronized (this) {
                if (this.manualVersion == null) {
                    this.manualVersion = new TbVersion(manualPe, manualVersionNumber);
                }
            }
        }
        log.warn("Trendz using manual version: {}", this.manualVersion);
        return this.manualVersion;
    }

    private JwtSecurityUser getSecUser(String jwtToken) {
        JwtSecurityUser secUser = tokenExtractor.getJwtSecUser(jwtToken);
        return secUser;
    }

    /**
     * Returns the first match of the pattern and throws IllegalStateException when the string
     * contains none.
     */
    private String getSubstringByRegex(String where, Pattern pattern) {
        Matcher matcher = pattern.matcher(where);
        if(!matcher.find()) {
            throw new IllegalStateException("Can't find pattern in the string.");
        }
        return matcher.group();
    }

}
