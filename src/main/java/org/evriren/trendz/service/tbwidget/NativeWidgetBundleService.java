/*
 * Manages the Trendz widget bundle on a connected EvriRen server through TbRestDataSource calls,
 * each awaited with block(). Every public method except selectWidgetBundle first loads all bundles
 * as a JSON array and keeps those titled exactly "Trendz Bundle". Upload reads a version-specific
 * bundle file from the classpath, creates the bundle, then uploads each widget type tagged with
 * the alias the server returned. For versions outside the 2.x and 3.x sets, it also points each
 * type's first resource URL at the Trendz library. Status checks and URL updates look only at the
 * widget types "Trendz View Static" and "Trendz View Latest", and compare or rewrite their first
 * resource URL against a suffix chosen from the server version. The chosen bundle alias is stored
 * as an application property keyed by the bundle title.
 */
package org.evriren.trendz.service.tbwidget;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.service.definition.ApplicationPropertyService;
import org.evriren.trendz.service.provider.TbRestDataSource;
import org.evriren.trendz.service.provider.TbVersion;
import org.evriren.trendz.service.provider.TbVersionChecker;
import org.evriren.trendz.service.tbwidget.entity.TbWidgetBundleStatus;
import org.evriren.trendz.service.tbwidget.entity.UploadWidgetBundleStatus;
import org.evriren.trendz.service.tbwidget.entity.WidgetBundleLabel;

import reactor.core.publisher.Flux;

/**
 * The three collaborators are field-injected by Spring, so an instance created with new has them
 * all null.
 */
@Service
public class NativeWidgetBundleService {

    private static final Logger log = LoggerFactory.getLogger(NativeWidgetBundleService.class);

    /**
     * A single mapper serves every call; it is never reconfigured, so sharing it across threads is
     * fine for readTree.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private static final String BASIC_BUNDLE_NAME = "Trendz Bundle";

    private static final String DATA_DIRECTORY = "native-widgets-bundle";

    private static final String FILE_V_2 = "trendz_bundle_tb2.json";
    private static final String FILE_V_3 = "trendz_bundle_tb3.json";
    /**
     * Used for any version string not in the two sets below, for example "3.3.2x" or "3.3.3x".
     */
    private static final String FILE_V_LAST = "native_trendz_bundle.json";


    /**
     * Versions are matched as exact strings against TbVersion.getVersion().
     */
    private static final Set<String> VERSIONS_FOR_V_2 = Set.of("2.x");

    /**
     * Besides choosing FILE_V_3, membership here also turns off the resource URL rewrite in
     * createWidgetBundleOnTB.
     */
    private static final Set<String> VERSIONS_FOR_V_3 = Set.of("3.x", "3.1x");


    @Autowired
    private TbVersionChecker versionChecker;

    @Autowired
    private TbRestDataSource restDataSource;

    @Autowired
    private ApplicationPropertyService applicationPropertyService;

    /**
     * Reports whether the first bundle titled "Trendz Bundle" exists and whether its widget
     * resource URL ends with the suffix expected for the connected EvriRen version.
     */
    public TbWidgetBundleStatus getBundleStatus(String jwtToken) throws JsonProcessingException {

        List<JsonNode> jsonNodes = loadAllWidgetBundles(jwtToken);
        List<JsonNode> neededBundles = filterWidgetBundleByName(jsonNodes, BASIC_BUNDLE_NAME);
        // With no bundle titled exactly "Trendz Bundle", the status is DO_NOT_EXIST and no
        // widget-type requests are made.
        if (CollectionUtils.isEmpty(neededBundles)) {
            return TbWidgetBundleStatus.DO_NOT_EXIST;
        }
        //always use the first matching bundle
        WidgetBundleLabel bundleLabel =
                makeWidgetBundleLabels(neededBundles).get(0);

        // If no matching widget type has resources, this call sets no URL, and a null URL leads to
        // OUTDATED below.
        fillBundleResourceUrl(bundleLabel, jwtToken);
        //always use bundle resource url from trendz server
        String expectedResourceUrl = getResourceUrlSuffixForBundle(jwtToken);
        // The suffix is the library path that the upload writes for this version.
        if (bundleLabel.getResourceUrl() != null && bundleLabel.getResourceUrl().endsWith(expectedResourceUrl)) {
            // Example: on "3.3.3x" the expected suffix is "/trendz/assets/trendz-tb-lib-ang12.js",
            // so a stored URL ending in that path gives LATEST. A URL ending in
            // "/trendz/bundle/trendz-tb-lib.js" gives OUTDATED.
            return TbWidgetBundleStatus.LATEST;
        } else {
            return TbWidgetBundleStatus.OUTDATED;
        }

    }

    /**
     * The outcome depends on how many bundles carry the title. Zero creates one, one adopts it,
     * and more clears the stored selection, leaving selectWidgetBundle to choose.
     */
    public UploadWidgetBundleStatus uploadNativeWidgetBundle(String trendzUrl, String jwtToken) throws Exception {

        List<JsonNode> jsonNodes = loadAllWidgetBundles(jwtToken);

        List<JsonNode> neededBundles = filterWidgetBundleByName(jsonNodes, BASIC_BUNDLE_NAME);
        if (neededBundles.isEmpty()) {
            // The version is fetched only on the create path, where it picks the bundle file and
            // decides whether URLs are rewritten.
            TbVersion version = versionChecker.getVersion(jwtToken);
            log.info("The version of TB is {} {}", version.getVersion(), version.isPe() ? "PE" : "CE");

            String data = getWidgetBundleDataForUploading(version);
            String newAlias = createWidgetBundleOnTB(data, jwtToken, version, trendzUrl);

            //save selected alias
            applicationPropertyService.setProperty(BASIC_BUNDLE_NAME, newAlias);

            return UploadWidgetBundleStatus.CREATED;
        } else if (neededBundles.size() == 1) {
            //save selected alias
            String alias = neededBundles.get(0).get("alias").textValue();
            // An existing bundle is adopted as is; its resource URLs are not checked or changed
            // here.
            applicationPropertyService.setProperty(BASIC_BUNDLE_NAME, alias);

            return UploadWidgetBundleStatus.ALREADY_EXISTS;
        } else {
            // With two or more matches no alias remains stored, so nothing points at a bundle
            // until one is selected.
            applicationPropertyService.deleteProperty(BASIC_BUNDLE_NAME);
            return UploadWidgetBundleStatus.AMBIGUOUS;
        }

    }

    /**
     * Rewrites the resource URLs of the first matching bundle to trendzUrl plus the version
     * suffix. With no match, get(0) throws IndexOutOfBoundsException; otherwise the result is
     * CREATED.
     */
    public UploadWidgetBundleStatus updateTbBundleResourceUrl(String trendzUrl, String jwtToken) throws JsonProcessingException {
        List<JsonNode> jsonNodes = loadAllWidgetBundles(jwtToken);
        List<JsonNode> neededBundles = filterWidgetBundleByName(jsonNodes, BASIC_BUNDLE_NAME);
        WidgetBundleLabel bundleLabel = makeWidgetBundleLabels(neededBundles).get(0);
        updateBundleResourceUrl(bundleLabel, trendzUrl, jwtToken);
        return UploadWidgetBundleStatus.CREATED;
    }

    /**
     * Labels keep the server's order; the list is empty when no bundle has the title.
     */
    public List<WidgetBundleLabel> getAllTrendzWidgetBundles(String jwtToken) throws IOException {
        List<JsonNode> jsonNodes = loadAllWidgetBundles(jwtToken);
        List<JsonNode> trendzBundleJsons = filterWidgetBundleByName(jsonNodes, BASIC_BUNDLE_NAME);
        return makeWidgetBundleLabels(trendzBundleJsons);
    }

    /**
     * Only the alias is stored; it is not checked against the server.
     */
    public void selectWidgetBundle(WidgetBundleLabel widgetBundleLabel) {
        applicationPropertyService.setProperty(BASIC_BUNDLE_NAME, widgetBundleLabel.getAlias());
    }


    private String getWidgetBundleDataForUploading(TbVersion version) throws IOException, URISyntaxException {
        String data;

        // Example: "3.1x" selects FILE_V_3, while "3.3.3x" falls through to FILE_V_LAST.
        if (VERSIONS_FOR_V_2.contains(version.getVersion())) {
            log.info("Loading {} to TB...", FILE_V_2);
            // The resource is read as a classpath stream, so it works both as an unpacked file
            // and from inside a jar.
            data = readBundleResource(FILE_V_2);
        } else if (VERSIONS_FOR_V_3.contains(version.getVersion())) {
            log.info("Loading {} to TB...", FILE_V_3);
            data = readBundleResource(FILE_V_3);
        } else {
            log.info("Loading {} to TB...", FILE_V_LAST);
            data = readBundleResource(FILE_V_LAST);
        }
        return data;
    }

    private String readBundleResource(String fileName) throws IOException {
        // The path is resolved from the classpath root, e.g.
        // "native-widgets-bundle/trendz_bundle_tb3.json". A missing resource gives a null stream,
        // and readAllBytes then throws NullPointerException.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(DATA_DIRECTORY + "/" + fileName)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }


    private List<JsonNode> loadAllWidgetBundles(String jwtToken) throws JsonProcessingException {

        // Blocks until EvriRen replies. The body must be a JSON array, otherwise the cast
        // throws ClassCastException.
        String data = restDataSource.loadAllWidgetBundles(null, jwtToken).block();
        ArrayNode arrayNode = (ArrayNode) mapper.readTree(data);
        // The element iterator is copied into a list so callers can stream over it.
        return Lists.newArrayList(arrayNode.elements());
    }

    private List<JsonNode> filterWidgetBundleByName(List<JsonNode> input, String name) {
        // The comparison is exact and case-sensitive. An element without a textual "title" throws
        // NullPointerException.
        return input.stream().filter(n -> n.get("title").textValue().equals(name)).collect(Collectors.toList());
    }

    /**
     * Lists the bundle's widget types by alias. For each of the two Trendz View types it fetches
     * the full type, replaces its first resource URL, and saves the whole type back with a
     * separate blocking call.
     */
    private void updateBundleResourceUrl(WidgetBundleLabel bundle, String trendzUrl, String jwtToken
    ) throws JsonProcessingException {
        String widgetTypesRaw = restDataSource.loadWidgetTypes(bundle.getAlias(), jwtToken).block();
        ArrayNode arrayNode = (ArrayNode) mapper.readTree(widgetTypesRaw);
        List<JsonNode> widgetTypes = Lists.newArrayList(arrayNode.elements());

        for (JsonNode element : widgetTypes) {
            String widgetName = element.get("name").textValue();
            // Only these two widget names are examined; all other types in the bundle are skipped.
            if (!"Trendz View Static".equals(widgetName)
                    && !"Trendz View Latest".equals(widgetName)) {
                continue;
            }
            // List entries carry the id as a nested object, so the string sits at id.id.
            String rawWidget = restDataSource.loadWidgetTypeById(element.get("id").get("id").textValue(), jwtToken).block();

            JsonNode jsonNode = mapper.readTree(rawWidget);
            JsonNode resourceNode = jsonNode.get("descriptor").get("resources");
            // A JSON null or empty resources array is skipped with a warning. The descriptor must
            // still contain a resources field, otherwise isNull throws NullPointerException.
            if (resourceNode.isNull() || resourceNode.isEmpty()) {
                log.warn("Bundle {} {} resource url is blank {}", widgetName, bundle.getAlias(), resourceNode);
                continue;
            }
            String currentUrl = resourceNode.get(0).get("url").textValue();
            // trendzUrl is concatenated as given. For example, base "B" on "3.3.2x" yields
            // "B/trendz/bundle/trendz-tb-lib.js". The suffix lookup queries the version once per
            // matching type.
            String newUrl = trendzUrl + getResourceUrlSuffixForBundle(jwtToken);
            ((ObjectNode) resourceNode.get(0)).put("url", newUrl);

            log.info("Update bundle {} {} resource URL to {}", widgetName, bundle.getAlias(), newUrl);
            // The entire modified type JSON is sent, so unchanged fields are written back with it.
            String block = restDataSource.updateWidgetType(jsonNode, jwtToken).block();
            System.out.println(block);


        }
    }

    /**
     * Read-only counterpart of updateBundleResourceUrl that uses the same type selection and
     * records the URL on the label.
     */
    private void fillBundleResourceUrl(WidgetBundleLabel bundle, String jwtToken
    ) throws JsonProcessingException {
        String widgetTypesRaw = restDataSource.loadWidgetTypes(bundle.getAlias(), jwtToken).block();
        ArrayNode arrayNode = (ArrayNode) mapper.readTree(widgetTypesRaw);
        List<JsonNode> widgetTypes = Lists.newArrayList(arrayNode.elements());

        for (JsonNode element : widgetTypes) {
            String widgetName = element.get("name").textValue();
            if (!"Trendz View Static".equals(widgetName)
                    && !"Trendz View Latest".equals(widgetName)) {
                continue;
            }
            String rawWidget = restDataSource.loadWidgetTypeById(element.get("id").get("id").textValue(), jwtToken).block();

            JsonNode jsonNode = mapper.readTree(rawWidget);
            JsonNode resourceNode = jsonNode.get("descriptor").get("resources");
            if (resourceNode.isNull() || resourceNode.isEmpty()) {
                log.warn("Bundle [{}] [{}] resource url is blank {}", widgetName, bundle.getAlias(), resourceNode);
                continue;
            }
            String bundleUrl = resourceNode.get(0).get("url").textValue();
            // Each matching type overwrites the previous value, so when both types exist, the one
            // listed later by the server decides the status.
            bundle.setResourceUrl(bundleUrl);
            log.warn("Bundle [{}] [{}] resource url is {}", widgetName, bundle.getAlias(), bundleUrl);

        }
    }

    /**
     * The id must parse as a UUID, or IllegalArgumentException is thrown. Every listed field must
     * be present, or get returns null and the chain throws.
     */
    private List<WidgetBundleLabel> makeWidgetBundleLabels(List<JsonNode> jsonList) {
        return jsonList.stream().map(
                        n -> WidgetBundleLabel.builder()
                                .id(UUID.fromString(n.get("id").get("id").textValue()))
                                .name(n.get("title").textValue())
                                .alias(n.get("alias").textValue())
                                .createdTime(n.get("createdTime").longValue())
                                .build()
                )

                .collect(Collectors.toList());
    }

    /**
     * The bundle is created first because every widget type must carry the alias the server
     * assigns to it.
     */
    private String createWidgetBundleOnTB(
            String rawData, String jwtToken, TbVersion version, String trendzUrl
    ) throws JsonProcessingException {

        JsonNode dataJson = mapper.readTree(rawData);

        JsonNode widgetsBundleJson = dataJson.get("widgetsBundle");
        JsonNode widgetTypesJsonList = dataJson.get("widgetTypes");

        String widgetBundle = widgetsBundleJson.toString();

        List<String> widgetTypes = new ArrayList<>();
        // Types are serialized here and re-parsed below, so each upload edits its own fresh tree.
        for (JsonNode node : widgetTypesJsonList) {

            String widget = node.toString();
            widgetTypes.add(widget);
        }

        String bundleData = restDataSource.uploadWidgetBundle(null, widgetBundle, jwtToken).block();
        JsonNode bundleDataJson = mapper.readTree(bundleData);
        String newAlias = bundleDataJson.get("alias").textValue();

        // Flux.merge() with no sources is empty. concatWith chains the uploads so they run one
        // after another in file order, and only once the block below subscribes.
        Flux<String> flux = Flux.merge();
        for (String widgetType : widgetTypes) {
            JsonNode widgetTypeJson = mapper.readTree(widgetType);
            ((ObjectNode) widgetTypeJson).put("bundleAlias", newAlias);

            // Only versions in neither set get their library URL rewritten; 2.x and 3.x files are
            // uploaded unchanged.
            if (!VERSIONS_FOR_V_3.contains(version.getVersion())
                    && !VERSIONS_FOR_V_2.contains(version.getVersion())
            ) {
                ArrayNode arrayNode = (ArrayNode) widgetTypeJson.get("descriptor").get("resources");
                ArrayList<JsonNode> arrayList = Lists.newArrayList(arrayNode.elements());
                String libPath = "/trendz/assets/trendz-tb-lib-ang12.js";
                // 3.3.2x uses the bundle path; every other such version gets the ang12 assets
                // path. These match the suffixes in getResourceUrlSuffixForBundle for 3.3.2x and
                // 3.3.3x.
                if (version.getVersion().equals("3.3.2x")) {
                    libPath = "/trendz/bundle/trendz-tb-lib.js";
                }
                // Only the first resource entry is changed. Resources must be an array or the cast
                // throws; an empty array leaves the type as it is.
                if (!arrayList.isEmpty()) {
                    JsonNode node = arrayList.iterator().next();
                    ((ObjectNode) node).put("url", trendzUrl + libPath);
                }

            }

            String newWidgetType = widgetTypeJson.toString();

            flux = flux.concatWith(restDataSource.uploadWidgetType(null, newWidgetType, jwtToken));
        }
        // Waits for every upload. An error ends the chain, so the remaining types are not sent,
        // and block rethrows it.
        flux.collectList().block();

        return newAlias;
    }

    /**
     * Asks EvriRen for its version on every call, so each call makes a remote request.
     */
    private String getResourceUrlSuffixForBundle(String jwtToken) {
        TbVersion version = versionChecker.getVersion(jwtToken);
        // Example: "3.3.2x" shares the bundle path with the older versions, while any unrecognised
        // version gets the same ang12 assets path as "3.3.3x".
        switch (version.getVersion()) {
            case "2.x":
            case "3.x":
            case "3.1x":
            case "3.3.2x":
                return "/trendz/bundle/trendz-tb-lib.js";
            case "3.3.3x":
                return "/trendz/assets/trendz-tb-lib-ang12.js";
            default:
                return "/trendz/assets/trendz-tb-lib-ang12.js";
        }
    }
}
