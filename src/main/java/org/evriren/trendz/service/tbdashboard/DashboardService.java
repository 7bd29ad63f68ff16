/*
 * Reads, creates and edits dashboards held by a remote dashboard server, each time by loading the
 * dashboard's JSON, changing the Jackson tree in memory and saving the whole tree back. New alias,
 * widget and layout nodes are built from JSON templates read off the classpath, filled in, and put
 * under the dashboard's configuration.entityAliases, configuration.widgets and
 * configuration.states.<state>.layouts.main.widgets objects. Every remote call is blocked on, so
 * each public method runs as one synchronous load-change-save sequence. A new widget goes into a
 * state's layout at the lowest row any existing widget there reaches, so it lands below the
 * others. The view-based widget also uses the view config, filter request and business entity
 * services to choose a default entity for a dashboard alias.
 */
package org.evriren.trendz.service.tbdashboard;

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
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.BusinessEntityType;
import org.evriren.trendz.domain.definition.entity.TbBusinessEntityQuery;
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.DataRow;
import org.evriren.trendz.domain.runtime.ViewReport;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.ViewConfigService;
import org.evriren.trendz.service.definition.ApplicationPropertyService;
import org.evriren.trendz.service.definition.BusinessEntityService;
import org.evriren.trendz.service.filter.FilterRequestService;
import org.evriren.trendz.service.provider.TbRestDataSource;
import org.evriren.trendz.service.provider.TbVersion;
import org.evriren.trendz.service.provider.TbVersionChecker;
import org.evriren.trendz.service.tbdashboard.entity.DashboardAlias;
import org.evriren.trendz.service.tbdashboard.entity.DashboardData;
import org.evriren.trendz.service.tbdashboard.entity.DashboardLabel;
import org.evriren.trendz.service.tbdashboard.entity.DashboardRequestStatus;

@Service
public class DashboardService {

    private static final Logger log = LoggerFactory.getLogger(DashboardService.class);
    /**
     * One shared mapper is used by every call; Jackson's ObjectMapper can be shared across threads
     * once configured, and here it is never reconfigured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * readTemplate loads every template file from this classpath directory, so each file name
     * below resolves to "trendz-widget/<name>".
     */
    private static final String DATA_DIRECTORY = "trendz-widget";
    private static final String DASHBOARD_TEMPLATE_CREATE_FILE = "dashboard-template-create.json";
    private static final String DASHBOARD_TEMPLATE_UPDATE_FILE = "dashboard-template-update.json";
    private static final String DASHBOARD_ENTITY_ALIAS_ALL_FILE = "dashboard-entity-aliases-all.json";
    private static final String DASHBOARD_ENTITY_ALIAS_SELECTED_FILE = "dashboard-entity-aliases-selected.json";
    private static final String DASHBOARD_BASIC_TABLE_WIDGET_FILE = "dashboard-basic-table-widget.json";
    private static final String WIDGET_TEMPLATE_FILE = "dashboard-widget-template.json";
    private static final String WIDGET_DATASOURCE_TEMPLATE_FILE = "datasource-template.json";
    private static final String STATE_WIDGET_TEMPLATE_FILE = "dashboard-state-widget-template.json";

    /**
     * Grid units of the dashboard layout. A full-width widget uses WIDGET_WIDTH columns, and the
     * "latest" widget uses WIDGET_HEIGHT for both its square size and its column offset.
     */
    private static final int WIDGET_HEIGHT = 8;
    private static final int WIDGET_WIDTH = 24;

    private static final String WIDGET_NAME = "New Trendz Widget";
    private static final String WIDGET_DESCRIPTION = "Trendz widget created automatically by given view config";
    private static final String WIDGET_VIEW_URL = "/viewMode/";
    private static final String BASIC_BUNDLE_NAME = "Trendz Bundle";

    /**
     * Holds a single element, so addViewOnDashboard can read it with iterator().next() and compare
     * it to the reported server version.
     */
    private static final Set<String> VERSIONS_FOR_V_2 = Set.of("2.x");
    private static final Set<String> VERSIONS_FOR_V_3 = Set.of("3.x", "3.1x");

    /**
     * All dashboard loads and saves go through this data source. The first argument of each call
     * is always null here, and the JWT is passed through unchanged.
     */
    @Autowired
    private TbRestDataSource restDataSource;
    @Autowired
    private TbVersionChecker versionChecker;
    @Autowired
    private ApplicationPropertyService applicationPropertyService;
    @Autowired
    private BusinessEntityService businessEntityService;
    @Autowired
    private ViewConfigService viewConfigService;
    @Autowired
    private FilterRequestService filterRequestService;

    /**
     * Expects the response to carry a "data" array and maps each element to a name and id label,
     * keeping the server's order.
     */
    public List<DashboardLabel> getAllDashboardLabels(String jwtToken) throws IOException {
        // block() waits for the reactive response, so this method returns only after the server
        // has replied.
        var rawString = restDataSource.loadAllDashboards(null, jwtToken).block();
        var arrayNode = (ArrayNode) mapper.readTree(rawString).get("data");

        return Lists.newArrayList(arrayNode.elements()).stream()
                .map(this::mapDashboardJsonToLabel)
                .collect(Collectors.toList());
    }

    /**
     * Parses the full dashboard and reduces it to its name, id, state names and aliases through
     * mapDashboardJsonToData.
     */
    public DashboardData getDashboard(UUID dashboardId, String jwtToken) throws JsonProcessingException {
        var rawString = restDataSource.loadDashboardById(null, dashboardId, jwtToken).block();
        var dashboardNode = mapper.readTree(rawString);

        return mapDashboardJsonToData(dashboardNode);
    }

    /**
     * Needs two saves because the update template must carry the dashboard's own id. The first
     * save of the bare create template returns that id, and the second save sends the full
     * configuration under it.
     */
    public DashboardData createDashboard(String name, String jwtToken) throws Exception {
        // 1st step: create dashboard and retrieve its id
        var dashboardNodeCreate = createDashboardByCreateTemplate(name);
        String savedDashboardStr = restDataSource.saveDashboard(null, dashboardNodeCreate.toString(), jwtToken).block();
        ObjectNode savedDashboardNode = (ObjectNode) mapper.readTree(savedDashboardStr);
        // The server nests the id as id.id; this value is written back into the update template's
        // "id" object.
        UUID dashboardId = UUID.fromString(savedDashboardNode.get("id").get("id").textValue());

        // 2nd step: finish dashboard configuration and save again
        var dashboardNodeUpdate = updateDashboardByUpdateTemplate(dashboardId, name);
        String newSavedDashboardStr = restDataSource.saveDashboard(null, dashboardNodeUpdate.toString(), jwtToken).block();
        JsonNode newSavedDashboardNode = mapper.readTree(newSavedDashboardStr);

        return mapDashboardJsonToData(newSavedDashboardNode);
    }

    /**
     * Adds two new aliases to an existing dashboard: one matching every entity of the named type,
     * and one from the "selected" template. Existing aliases stay in place.
     */
    public DashboardData createDashboardAliasesForEntity(UUID dashboardId, String entityName, UUID entityId,
                                                         JwtSecurityUser securityUser, String jwtToken) throws Exception {
        var rawString = restDataSource.loadDashboardById(null, dashboardId, jwtToken).block();
        var dashboardNode = mapper.readTree(rawString);

        BusinessEntity businessEntity = businessEntityService.findEntityById(securityUser.getTenant(), entityId);
        // The cast assumes the business entity's query is a TbBusinessEntityQuery; its entity type
        // decides whether createEntityAliases builds a device or an asset filter.
        TbBusinessEntityQuery query = (TbBusinessEntityQuery) businessEntity.getQuery();
        var entityType = query.getEntityType();
        JsonNode entityAliases = createEntityAliases(entityName, entityType);

        ObjectNode dashboardAliasesNode = (ObjectNode) dashboardNode.get("configuration").get("entityAliases");
        // A dashboard without entityAliases gets an empty object first, so the loop below always
        // has a target. The configuration object itself must exist.
        if (dashboardAliasesNode == null) {
            dashboardAliasesNode = mapper.createObjectNode();
            ((ObjectNode) dashboardNode.get("configuration")).put("entityAliases", dashboardAliasesNode);
        }

        // Iterating the returned ObjectNode yields its values, the two alias objects. Each is
        // stored under its own freshly generated id, so no existing key is replaced.
        for (JsonNode entityAlias : entityAliases) {
            dashboardAliasesNode.put(entityAlias.get("id").textValue(), entityAlias);
        }

        var newDashboardJsonStr = restDataSource.saveDashboard(null, dashboardNode.toString(), jwtToken).block();
        JsonNode newDashboardJson = mapper.readTree(newDashboardJsonStr);

        return mapDashboardJsonToData(newDashboardJson);
    }

    /**
     * Adds one table widget bound to entityAliasId to the named state. Its row-click action
     * targets stateId, and that state must exist in configuration.states.
     */
    public DashboardRequestStatus createBasicTableWidget(UUID dashboardId, UUID entityAliasId, String stateId,
                                                         String jwtToken) throws Exception {
        // requesting dashboard
        var rawString = restDataSource.loadDashboardById(null, dashboardId, jwtToken).block();
        // The widget and layout nodes below are built before anything is saved, so a failure while
        // reading a template leaves the stored dashboard unchanged.
        var dashboardNode = mapper.readTree(rawString);

        // preparation of configuration states if not present
        JsonNode statesNode = dashboardNode.get("configuration").get("states");
        // When the dashboard has no states at all, those of the update template are copied in;
        // stateId must then name one of the template's states, or the layout lookup below hits
        // null.
        if (statesNode == null) {
            // Templates are read as classpath streams, so they load both from the file system
            // and from inside the packaged jar.
            String dashboardTemplateData = readTemplate(DASHBOARD_TEMPLATE_UPDATE_FILE);
            // The states are copied before getLowestPositionForNewWidget runs, because that method
            // walks configuration.states.<stateId>.
            statesNode = mapper.readTree(dashboardTemplateData).get("configuration").get("states");
            ((ObjectNode) dashboardNode.get("configuration")).put("states", statesNode);
        }

        // creation of ids and other constants
        UUID widgetId = TimeStampUUIDGenerator.generateId();
        String widgetName = "Basic Table Widget";
        // For example, if the state's widgets reach rows 8 and 13, the new widget starts at row
        // 13; an empty state gives row 0.
        int lowestPosition = getLowestPositionForNewWidget(dashboardNode, stateId);

        // creation of jsons from templates
        JsonNode widgetNode = createBasicTableWidgetFromTemplate(widgetId, widgetName, entityAliasId, stateId);
        // Passes WIDGET_HEIGHT as both height and width, so the layout entry is an 8 by 8 square
        // at column 0, while the widget node itself gets sizeX and sizeY of 8 / 2 + 1 = 5.
        JsonNode stateWidget = createWidgetStateFromTemplate(WIDGET_HEIGHT, WIDGET_HEIGHT, lowestPosition, 0);

        // insertion of widget
        JsonNode widgetsNode = dashboardNode.get("configuration").get("widgets");
        // A dashboard without a widgets object gets an empty one, so the new widget always has
        // somewhere to go.
        if (widgetsNode == null) {
            widgetsNode = mapper.createObjectNode();
            ((ObjectNode) dashboardNode.get("configuration")).put("widgets", widgetsNode);
        }
        ((ObjectNode) widgetsNode).put(widgetId.toString(), widgetNode);

        // insertion of widget state
        JsonNode stateWidgetsNode = statesNode.get(stateId).get("layouts").get("main").get("widgets");
        ((ObjectNode) stateWidgetsNode).put(widgetId.toString(), stateWidget);

        // The saved response is not read; the status is "OK" whenever no exception was thrown.
        restDataSource.saveDashboard(null, dashboardNode.toString(), jwtToken).block();

        return new DashboardRequestStatus("OK");
    }

    /**
     * Puts a view widget on a dashboard state. Without an alias and filter it adds a static
     * full-width widget. Otherwise it adds a "latest" widget bound to the alias and sets that
     * alias's default entity from the first row of a one-item preview of the view.
     */
    public DashboardRequestStatus addViewOnDashboard(
            String trendzUrl,
            UUID viewConfigId,
            UUID dashboardId,
            String state,
            DashboardAlias dashboardAlias,
            String filterName,
            JwtSecurityUser securityUser,
            String jwtToken
    ) throws Exception {
        // detection of tb version
        TbVersion version = versionChecker.getVersion(jwtToken);

        // Only the exact string "2.x" is refused; every other reported version takes the path
        // below.
        if (version.getVersion().equals(VERSIONS_FOR_V_2.iterator().next())) {
            throw new IllegalStateException("2.x versions of TB is not supported anymore.");
        }

        // bundle alias
        Optional<String> basicBundleName = applicationPropertyService.getProperty(BASIC_BUNDLE_NAME);
        if (basicBundleName.isEmpty()) {
            throw new IllegalStateException("Basic bundle alias is not set, please choose bundle on the setting page.");
        }

        // requesting dashboard
        var dashboardJson = restDataSource.loadDashboardById(null, dashboardId, jwtToken).toProcessor().block();
        var dashboardNode = mapper.readTree(dashboardJson);

        // Missing entityAliases are created here as well, but the alias looked up on the latest
        // path must already be in it.
        ObjectNode dashboardAliasesNode = (ObjectNode) dashboardNode.get("configuration").get("entityAliases");
        if (dashboardAliasesNode == null) {
            dashboardAliasesNode = mapper.createObjectNode();
            ((ObjectNode) dashboardNode.get("configuration")).put("entityAliases", dashboardAliasesNode);
        }
        // Unlike createBasicTableWidget, nothing here creates states or widgets: the dashboard
        // must already have configuration.widgets and a configuration.states.<state> entry with a
        // main layout.
        int lowestPosition = getLowestPositionForNewWidget(dashboardNode, state);
        JsonNode widgetsNode = dashboardNode.get("configuration").get("widgets");
        JsonNode stateWidgetsNode = dashboardNode.get("configuration").get("states").get(state).get("layouts").get("main").get("widgets");

        // widget with static view
        if (dashboardAlias == null && filterName == null) {
            String staticWidgetAlias = "trendz_view_static";
            // creation of ids and other constants
            UUID widgetIdStatic = TimeStampUUIDGenerator.generateId();
            // creation of jsons from templates
            JsonNode widgetStatic = createWidgetFromTemplate(
                    trendzUrl, widgetIdStatic, viewConfigId, staticWidgetAlias, basicBundleName.get(), null,
                    null, WIDGET_HEIGHT, WIDGET_WIDTH);
            // A full-width 24-column widget, 8 rows high, starting at column 0 of the lowest free
            // row.
            JsonNode stateWidgetStatic = createWidgetStateFromTemplate(WIDGET_HEIGHT, WIDGET_WIDTH, lowestPosition, 0);
            // insertion of widget
            ((ObjectNode) widgetsNode).put(widgetIdStatic.toString(), widgetStatic);

            // insertion of widget state
            ((ObjectNode) stateWidgetsNode).put(widgetIdStatic.toString(), stateWidgetStatic);
        } else {
            // The widget node is WIDGET_HEIGHT square, while its layout entry below is 8 rows high
            // and 16 columns wide.
            String latestWidgetAlias = "trendz_view_latest";
            // creation of ids and other constants
            UUID widgetIdLatest = TimeStampUUIDGenerator.generateId();
            // creation of jsons from templates
            JsonNode widgetLatest = createWidgetFromTemplate(
                    trendzUrl, widgetIdLatest, viewConfigId, latestWidgetAlias, basicBundleName.get(),
                    dashboardAlias, filterName, WIDGET_HEIGHT, WIDGET_HEIGHT);
            // The "latest" widget sits to the right of a square of WIDGET_HEIGHT, for example 8
            // columns in at column 8 with width 24 - 8 = 16, and one widget height above the
            // lowest row, but never above row 0; with an empty state the row is 0.
            JsonNode stateWidgetLatest = createWidgetStateFromTemplate(WIDGET_HEIGHT, WIDGET_WIDTH - WIDGET_HEIGHT,
                    Math.max(0, lowestPosition - WIDGET_HEIGHT), WIDGET_HEIGHT);
            // insertion of widget
            ((ObjectNode) widgetsNode).put(widgetIdLatest.toString(), widgetLatest);

            // insertion of widget state
            ((ObjectNode) stateWidgetsNode).put(widgetIdLatest.toString(), stateWidgetLatest);

            // A missing view config ends the call with NoSuchElementException before anything is
            // saved.
            ViewConfig viewConfig = viewConfigService.findConfigById(jwtToken, securityUser, viewConfigId).orElseThrow();

            // The runtime filter is matched by exact name; its view field points at the business
            // entity whose type is written into the default selection.
            UUID viewFieldId = viewConfig.getRuntimeFilters().stream()
                    .filter(f -> filterName.equals(f.getName()))
                    .map(RuntimeFilterField::getViewFieldId)
                    .findAny().orElseThrow();

            // The id is searched among all fields of the view, and findAny fails the call if no
            // field matches.
            ViewField viewField = viewConfig.getAllFields().stream()
                    .filter(fv -> viewFieldId.equals(fv.getId()))
                    .findAny().orElseThrow();

            BusinessEntity be = businessEntityService.findEntityById(securityUser.getTenant(), viewField.getBusinessEntityId());
            TbBusinessEntityQuery query = (TbBusinessEntityQuery) be.getQuery();
            String type = query.getEntityType().name();

            // These settings ask the filter request service for a one-item preview filtered on the
            // chosen field, with row clicks tied to this business entity.
            viewConfig.setPreviewRequest(true);
            viewConfig.setPreviewItemCount(1);
            viewConfig.setSelectedFilterViewFieldId(viewFieldId);
            viewConfig.setRowClickEntityId(be.getId());

            ViewReport viewReport = filterRequestService.processFilterRequest(viewConfig, securityUser.getTenant(), jwtToken);

            // Only the first row's entity is used. It becomes the alias filter's
            // defaultStateEntity, given as {entityType, id} where entityType is the business
            // entity's type name.
            if (!viewReport.getRows().isEmpty()) {
                DataRow row = viewReport.getRows().iterator().next();

                EntityId entityId = row.getEntityId();

                ObjectNode selectionJson = mapper.createObjectNode();
                selectionJson.put("entityType", type);
                selectionJson.put("id", entityId.toString());

                // The alias must already be in entityAliases with a "filter" object, or the put
                // below hits null.
                JsonNode aliasNode = dashboardAliasesNode.get(dashboardAlias.getId().toString());
                ((ObjectNode) aliasNode.get("filter")).put("defaultStateEntity", selectionJson);
            } else {
                // An empty report only logs a warning; the widget is still saved, with no default
                // entity.
                log.warn("The view report (view config id = {}) is empty", viewConfig.getId());
            }
        }

        // saving dashboard
        restDataSource.saveDashboard(null, dashboardNode.toString(), jwtToken).toProcessor().block();

        // Returns "OK" once the save has completed; every failure above surfaces as an exception
        // instead.
        return new DashboardRequestStatus("OK");
    }

    /**
     * Fills in only the title; the server assigns the id when this node is first saved.
     */
    private JsonNode createDashboardByCreateTemplate(String name) throws IOException, URISyntaxException {
        // setup template
        String dashboardTemplateData = readTemplate(DASHBOARD_TEMPLATE_CREATE_FILE);

        // template creation
        ObjectNode jsonNode = (ObjectNode) mapper.readTree(dashboardTemplateData);

        // data setup
        jsonNode.put("title", name);

        return jsonNode;
    }

    /**
     * Applies the server-assigned id, title, name and creation time, replaces any template widgets
     * with an empty object and gives the "default" state the dashboard's name. The template must
     * contain an "id" object and a states.default entry.
     */
    private JsonNode updateDashboardByUpdateTemplate(UUID id, String name) throws IOException, URISyntaxException {
        // setup template
        String dashboardTemplateData = readTemplate(DASHBOARD_TEMPLATE_UPDATE_FILE);

        // template creation
        ObjectNode jsonNode = (ObjectNode) mapper.readTree(dashboardTemplateData);

        ((ObjectNode) jsonNode.get("id")).put("id", id.toString());
        jsonNode.put("title", name);
        jsonNode.put("name", name);
        jsonNode.put("createdTime", System.currentTimeMillis());
        ((ObjectNode) jsonNode.get("configuration")).put("widgets", mapper.createObjectNode());
        ((ObjectNode) jsonNode.get("configuration").get("states").get("default")).put("name", name);

        return jsonNode;
    }

    /**
     * Returns the first free row below a state's main layout as the largest row + sizeY over its
     * widgets. For example, widgets at row 0 with sizeY 8 and row 8 with sizeY 5 give max(8, 13) =
     * 13; a layout without widgets gives 0.
     */
    private int getLowestPositionForNewWidget(JsonNode dashboardNode, String state) {
        JsonNode stateWidgetsNode = dashboardNode.get("configuration").get("states").get(state).get("layouts").get("main").get("widgets");

        return Lists.newArrayList(stateWidgetsNode.elements()).stream()
                .mapToInt(node -> node.get("row").intValue() + node.get("sizeY").intValue())
                .max()
                .orElse(0);
    }

    /**
     * Returns an object with two aliases keyed by new time-based ids. The "all" alias filters by
     * type name, using a device type filter for DEVICE and an asset type filter for every other
     * type, with an empty name filter. The "selected" alias gets only its id.
     */
    private JsonNode createEntityAliases(String entityName, BusinessEntityType entityType) throws IOException, URISyntaxException {
        // setup templates
        String dashboardAliasAllTemplateData = readTemplate(DASHBOARD_ENTITY_ALIAS_ALL_FILE);
        String dashboardAliasSelectedTemplateData = readTemplate(DASHBOARD_ENTITY_ALIAS_SELECTED_FILE);

        // json template creation
        ObjectNode dashboardAliasAllNode = (ObjectNode) mapper.readTree(dashboardAliasAllTemplateData);
        ObjectNode dashboardAliasSelectedNode = (ObjectNode) mapper.readTree(dashboardAliasSelectedTemplateData);

        UUID dashboardAliasAllId = TimeStampUUIDGenerator.generateId();
        UUID dashboardAliasSelectedId = TimeStampUUIDGenerator.generateId();

        // setup node with "all aliases" data
        dashboardAliasAllNode.put("id", dashboardAliasAllId.toString());
        dashboardAliasAllNode.put("alias", "All Entities: " + entityName);
        if (entityType == BusinessEntityType.DEVICE) {
            ((ObjectNode) dashboardAliasAllNode.get("filter")).put("type", "deviceType");
            ((ObjectNode) dashboardAliasAllNode.get("filter")).put("deviceType", entityName);
            ((ObjectNode) dashboardAliasAllNode.get("filter")).put("deviceNameFilter", "");
        } else {
            ((ObjectNode) dashboardAliasAllNode.get("filter")).put("type", "assetType");
            ((ObjectNode) dashboardAliasAllNode.get("filter")).put("assetType", entityName);
            ((ObjectNode) dashboardAliasAllNode.get("filter")).put("assetNameFilter", "");
        }

        // setup node with "selected aliases" data
        dashboardAliasSelectedNode.put("id", dashboardAliasSelectedId.toString());

        // merging nodes
        ObjectNode resultNode = mapper.createObjectNode();
        resultNode.put(dashboardAliasAllId.toString(), dashboardAliasAllNode);
        resultNode.put(dashboardAliasSelectedId.toString(), dashboardAliasSelectedNode);

        return resultNode;
    }

    /**
     * Table widget sized 8 / 2 + 1 = 5 by 5. The template must supply config.datasources[0], where
     * the alias id goes, and config.actions.rowClick[0], which gets a new action id and stateId as
     * its target state.
     */
    private JsonNode createBasicTableWidgetFromTemplate(UUID id, String name, UUID entityAliasId, String stateId)
            throws IOException, URISyntaxException {
        // setup template
        String tableWidgetTemplateData = readTemplate(DASHBOARD_BASIC_TABLE_WIDGET_FILE);

        // template creation
        ObjectNode tableWidgetNode = (ObjectNode) mapper.readTree(tableWidgetTemplateData);

        // data setup
        tableWidgetNode.put("id", id.toString());
        tableWidgetNode.put("title", name);
        tableWidgetNode.put("description", WIDGET_DESCRIPTION);
        tableWidgetNode.put("sizeX", WIDGET_HEIGHT / 2 + 1);
        tableWidgetNode.put("sizeY", WIDGET_HEIGHT / 2 + 1);
        ((ObjectNode) tableWidgetNode.get("config")).put("title", name);
        ((ObjectNode) tableWidgetNode.get("config").get("datasources").get(0)).put("entityAliasId", entityAliasId.toString());
        ((ObjectNode) tableWidgetNode.get("config").get("actions").get("rowClick").get(0)).put("id", TimeStampUUIDGenerator.generateId().toString());
        ((ObjectNode) tableWidgetNode.get("config").get("actions").get("rowClick").get(0)).put("targetDashboardStateId", stateId);

        return tableWidgetNode;
    }

    /**
     * Builds a view widget whose settings.viewUrl is trendzUrl + "/viewMode/" + viewConfigId. Only
     * with a non-null filterName does it switch to type "latest" and bind datasources to
     * dashboardAlias, which must then be non-null.
     */
    private JsonNode createWidgetFromTemplate(String trendzUrl, UUID widgetId, UUID viewConfigId, String widgetTypeAlias,
                                              String bundleAlias, DashboardAlias dashboardAlias, String filterName,
                                              int height, int width) throws IOException, URISyntaxException {
        // setup template
        String widgetTemplateData = readTemplate(WIDGET_TEMPLATE_FILE);

        // standard template creation
        ObjectNode jsonNode = (ObjectNode) mapper.readTree(widgetTemplateData);

        // data setup
        jsonNode.put("id", widgetId.toString());
        jsonNode.put("bundleAlias", bundleAlias);
        jsonNode.put("typeAlias", widgetTypeAlias);
        jsonNode.put("title", WIDGET_NAME);
        jsonNode.put("description", WIDGET_DESCRIPTION);
        jsonNode.put("sizeX", width);
        jsonNode.put("sizeY", height);
        ((ObjectNode) jsonNode.get("config")).put("title", WIDGET_NAME);
        ((ObjectNode) jsonNode.get("config").get("settings")).put("viewUrl", trendzUrl + WIDGET_VIEW_URL + viewConfigId.toString());

        if (filterName != null) {
            // aditional "latest" data setup
            jsonNode.put("type", "latest");
            ((ObjectNode) jsonNode.get("config").get("settings")).put("filterName", filterName);
            JsonNode datasourcesNode = createDatasourcesForWidget(dashboardAlias);
            ((ObjectNode) jsonNode.get("config")).put("datasources", datasourcesNode);
        }

        return jsonNode;
    }

    /**
     * Wraps one datasource from the template, bound to the alias id, in a single-element array
     * that replaces the widget's config.datasources.
     */
    private ArrayNode createDatasourcesForWidget(DashboardAlias dashboardAlias) throws IOException, URISyntaxException {
        // setup template
        String widgetDatasourceTemplateData = readTemplate(WIDGET_DATASOURCE_TEMPLATE_FILE);

        // template creation
        ObjectNode jsonNode = (ObjectNode) mapper.readTree(widgetDatasourceTemplateData);

        // data setup
        jsonNode.put("entityAliasId", dashboardAlias.getId().toString());
        ArrayNode resultArrayNode = mapper.createArrayNode();
        resultArrayNode.add(jsonNode);

        return resultArrayNode;
    }

    /**
     * Note the parameter order: height goes to sizeY and width to sizeX, and row and column give
     * the widget's top-left cell in the layout.
     */
    private JsonNode createWidgetStateFromTemplate(int height, int width, int row, int column)
            throws IOException, URISyntaxException {
        // setup template
        String stateWidgetTemplateData = readTemplate(STATE_WIDGET_TEMPLATE_FILE);

        // template creation
        ObjectNode jsonNode = (ObjectNode) mapper.readTree(stateWidgetTemplateData);

        // data setup
        jsonNode.put("sizeX", width);
        jsonNode.put("sizeY", height);
        jsonNode.put("row", row);
        jsonNode.put("col", column);

        return jsonNode;
    }

    /**
     * Used for every element of the dashboard list; each element needs a "name" and a nested id.id
     * holding a valid UUID string.
     */
    private DashboardLabel mapDashboardJsonToLabel(JsonNode dashboardJson) {
        return DashboardLabel.builder()
                .name(dashboardJson.get("name").textValue())
                .id(UUID.fromString(dashboardJson.get("id").get("id").textValue()))
                .build();
    }

    /**
     * State names are the field names of configuration.states, or just "default" when states are
     * absent. Aliases come from the values of entityAliases, each needing an "alias" text and an
     * "id" UUID string.
     */
    private DashboardData mapDashboardJsonToData(JsonNode dashboardJson) {
        var statesNode = dashboardJson.get("configuration").get("states");
        List<String> states = statesNode == null
                ? Collections.singletonList("default")
                : Lists.newArrayList(statesNode.fieldNames());

        var aliasesNode = dashboardJson.get("configuration").get("entityAliases");
        List<DashboardAlias> aliases = aliasesNode == null
                ? Collections.emptyList()
                : Lists.newArrayList(aliasesNode.elements()).stream()
                .map(node -> new DashboardAlias(node.get("alias").textValue(), UUID.fromString(node.get("id").textValue())))
                .collect(Collectors.toList());

        return DashboardData.builder()
                .name(dashboardJson.get("name").textValue())
                .id(UUID.fromString(dashboardJson.get("id").get("id").textValue()))
                .aliases(aliases)
                .states(states)
                .build();
    }

    /**
     * Every call reads and parses the template again, so each caller changes its own fresh tree.
     * getResourceAsStream returns null for a missing resource, and the stream is read as UTF-8 and
     * closed by try-with-resources.
     */
    private String readTemplate(String fileName) throws IOException {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(DATA_DIRECTORY + "/" + fileName)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
