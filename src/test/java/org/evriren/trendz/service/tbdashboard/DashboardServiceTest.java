/*
 * Tests the dashboard endpoints under /apiTrendz/tb/ by calling them through the application and
 * then reading the stored dashboard straight from the platform. The tests cover creating, loading
 * and listing dashboards, adding entity aliases for saved business entities, and stacking basic
 * table widgets. They also cover adding static and latest view widgets, including the layout cell
 * each lands in and the default entity set on the alias. Business entities saved through
 * saveEntity are recorded and deleted after each test.
 */
package org.evriren.trendz.service.tbdashboard;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.evriren.trendz.ApiTestBase;
import org.evriren.trendz.tools.json.JsonUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

class DashboardServiceTest extends ApiTestBase {

    private static final String TB = "/apiTrendz/tb/";
    private static final String THERMOMETER_A1 = "50000000-0000-4000-8000-000000000001";

    /**
     * Filled by saveEntity and walked after each test to delete those entities.
     */
    private final List<String> savedEntityIds = new ArrayList<>();

    /** The entities saved here would join the other jobs' reports over all of the tenant's entities. */
    @AfterEach
    void deleteSavedEntities() {
        // Each delete uses a fresh tenant token. Its response is not checked.
        savedEntityIds.forEach(id -> call(HttpMethod.DELETE, "/apiTrendz/businessEntity/delete/" + id, tenantToken(), null, String.class));
    }

    @Test
    void createdDashboardIsListedAndLoadsBack() {
        String token = tenantToken();
        String name = "test dashboard " + UUID.randomUUID();
        JsonNode created = createDashboard(token, name);
        assertThat(created.get("name").asText()).isEqualTo(name);
        // A new dashboard has exactly one state, "default", and no aliases.
        assertThat(created.get("states")).hasSize(1);
        assertThat(created.get("states").get(0).asText()).isEqualTo("default");
        assertThat(created.get("aliases")).isEmpty();

        String id = created.get("id").asText();
        // Loading returns the same JSON that creation returned.
        assertThat(load(token, id)).isEqualTo(created);
        // On the platform, the default state's name is the dashboard title.
        assertThat(platformGet("/api/dashboard/" + id, token).at("/configuration/states/default/name").asText()).isEqualTo(name);
        JsonNode labels = call(HttpMethod.GET, TB + "load-all-dashboard-labels", token, null, JsonNode.class).getBody();
        // The label list holds this dashboard and also "Building Overview", which this test does
        // not create.
        assertThat(labels.findValuesAsText("name")).contains(name, "Building Overview");
        assertThat(labels.findValuesAsText("id")).contains(id);
    }

    @Test
    void customerCannotListTenantDashboardsOrLoadAnUnknownOne() {
        ResponseEntity<String> labels = call(HttpMethod.GET, TB + "load-all-dashboard-labels", customerToken(), null, String.class);
        // A customer token gets a 500 here rather than a permission status, and so does loading an
        // id that does not exist.
        assertThat(labels.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(call(HttpMethod.GET, TB + "load-dashboard/" + UUID.randomUUID(), tenantToken(), null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @Test
    void entityAliasesFilterByDeviceOrAssetTypeAndAddUp() {
        String token = tenantToken();
        String id = createDashboard(token, "test aliases " + UUID.randomUUID()).get("id").asText();

        // A device entity adds two aliases: one for all devices of its type and a "Selected
        // Entity" alias.
        JsonNode withDevices = addAliases(token, id, saveEntity(token, "DEVICE", "thermometer"));
        assertThat(withDevices.get("aliases").findValuesAsText("alias")).containsExactlyInAnyOrder("All Entities: thermometer", "Selected Entity");
        JsonNode withBoth = addAliases(token, id, saveEntity(token, "ASSET", "building"));
        // Adding an asset entity brings the total to four, so aliases accumulate rather than
        // replace.
        assertThat(withBoth.get("aliases")).hasSize(4);
        assertThat(load(token, id)).isEqualTo(withBoth);

        List<String> filters = new ArrayList<>();
        // Builds a "type deviceType-or-assetType" string for each alias. asText("") gives an empty
        // string where a key is missing, so stateEntity aliases end in a space.
        platformGet("/api/dashboard/" + id, token).at("/configuration/entityAliases")
                .forEach(a -> filters.add(a.at("/filter/type").asText() + " " + a.at("/filter/deviceType").asText("") + a.at("/filter/assetType").asText("")));
        assertThat(filters).containsExactlyInAnyOrder("deviceType thermometer", "assetType building", "stateEntity ", "stateEntity ");
    }

    @Test
    void basicTableWidgetsStackUnderEachOtherAndDashboardsWithoutStatesGetOne() {
        String token = tenantToken();
        String id = createDashboard(token, "test table " + UUID.randomUUID()).get("id").asText();
        // Takes the id of the first alias in the response.
        String aliasId = addAliases(token, id, saveEntity(token, "DEVICE", "thermometer")).get("aliases").get(0).get("id").asText();

        // Two widgets for the same alias, to see where the second one is placed.
        for (int i = 0; i < 2; i++) {
            JsonNode status = call(HttpMethod.POST, TB + "create-basic-table-widget", token,
                    Map.of("dashboardId", id, "entityAliasId", aliasId, "state", "default"), JsonNode.class).getBody();
            assertThat(status.get("status").asText()).isEqualTo("OK");
        }
        JsonNode saved = platformGet("/api/dashboard/" + id, token).get("configuration");
        assertThat(saved.get("widgets").findValuesAsText("entityAliasId")).containsExactly(aliasId, aliasId);
        // The second widget sits at row 8, below the first at row 0. The rows are compared as text
        // because findValuesAsText returns strings.
        assertThat(saved.at("/states/default/layouts/main/widgets").findValuesAsText("row")).containsExactlyInAnyOrder("0", "8");

        // A dashboard created directly on the platform with an empty configuration, so it has no
        // states.
        ObjectNode bare = JsonUtils.getObjectMapper().createObjectNode();
        bare.put("title", "test bare " + UUID.randomUUID());
        bare.putObject("configuration");
        // The platform returns its id nested as id.id.
        String bareId = platformPost("/api/dashboard", token, bare).at("/id/id").asText();
        call(HttpMethod.POST, TB + "create-basic-table-widget", token,
                Map.of("dashboardId", bareId, "entityAliasId", aliasId, "state", "default"), JsonNode.class);
        // The widget is still added, and the call creates a default state with a main layout for
        // it.
        assertThat(platformGet("/api/dashboard/" + bareId, token).at("/configuration/states/default/layouts/main/widgets")).hasSize(1);
        assertThat(load(token, bareId).get("states").get(0).asText()).isEqualTo("default");
    }

    @Test
    void staticViewWidgetUsesTheSelectedBundleAndLatestOneSetsTheAliasEntity() throws Exception {
        String token = tenantToken();
        // This device entity supplies both the dashboard aliases and the field the view is built
        // on.
        JsonNode thermometer = saveEntity(token, "DEVICE", "thermometer");
        String id = createDashboard(token, "test views " + UUID.randomUUID()).get("id").asText();
        JsonNode selected = null;
        // Keeps the alias named "Selected Entity". If there were several, the last one would win.
        for (JsonNode alias : addAliases(token, id, thermometer).get("aliases")) {
            if (alias.get("alias").asText().equals("Selected Entity")) {
                selected = alias;
            }
        }
        // The chosen bundle is expected on the widgets that later add-to-dashboard calls create.
        // The response is not checked.
        call(HttpMethod.POST, TB + "select-widget-bundle", token, Map.of("alias", "test_bundle"), String.class);

        ObjectNode nameField = JsonUtils.getObjectMapper().createObjectNode();
        nameField.put("id", UUID.randomUUID().toString());
        nameField.put("entityFieldId", fieldId(thermometer, "thermometer"));
        nameField.put("businessEntityId", thermometer.get("id").asText());
        nameField.put("label", "thermometer");
        nameField.put("aggregationType", "UNIQ");
        // Makes the name field filterable, so the runtime filter below can refer to it.
        nameField.put("enableRuntimeFilter", true);
        ObjectNode view = JsonUtils.getObjectMapper().createObjectNode();
        view.put("name", "test view " + UUID.randomUUID());
        view.put("viewType", "TABLE");
        view.put("collectionId", "13814000-1dd2-11b2-8080-808080808080");
        view.put("tzName", "UTC");
        view.putObject("datePickerConfig").put("startTs", 1709251200000L).put("endTs", 1709856000000L);
        view.putArray("xAxis").add(nameField);
        ObjectNode filter = view.putArray("runtimeFilters").addObject();
        filter.put("viewFieldId", nameField.get("id").asText());
        filter.put("name", "Thermometer");
        // ANY, unlike the ONE_OF filter in the public API tests.
        filter.put("condition", "ANY");
        filter.putArray("options");
        filter.putArray("selection");
        ResponseEntity<String> savedView = call(HttpMethod.POST, "/apiTrendz/view/config", token, view, String.class);
        // as() puts the response body into the failure message.
        assertThat(savedView.getStatusCode()).as("%s", savedView.getBody()).isEqualTo(HttpStatus.OK);
        String viewId = JsonUtils.getObjectMapper().readTree(savedView.getBody()).get("id").asText();

        // With no dashboardAlias or filterName, the view is added as a static widget.
        String staticStatus = call(HttpMethod.POST, TB + "add-to-dashboard", token,
                Map.of("url", "http://localhost:8888", "viewConfigId", viewId, "dashboardId", id, "state", "default"), String.class).getBody();
        assertThat(staticStatus).isEqualTo("{\"status\":\"OK\"}");
        JsonNode afterStatic = platformGet("/api/dashboard/" + id, token).get("configuration");
        JsonNode widget = afterStatic.get("widgets").elements().next();
        assertThat(widget.get("bundleAlias").asText()).isEqualTo("test_bundle");
        assertThat(widget.get("typeAlias").asText()).isEqualTo("trendz_view_static");
        // The widget URL is the given url, plus "/viewMode/", plus the view id.
        assertThat(widget.at("/config/settings/viewUrl").asText()).isEqualTo("http://localhost:8888/viewMode/" + viewId);
        // The static widget spans the full width of 24 columns.
        assertThat(afterStatic.at("/states/default/layouts/main/widgets").elements().next().get("sizeX").asInt()).isEqualTo(24);

        // A filterName the view does not have gives a 500, and the widget count below shows
        // nothing was added.
        ResponseEntity<String> unknownFilter = call(HttpMethod.POST, TB + "add-to-dashboard", token,
                Map.of("url", "http://localhost:8888", "viewConfigId", viewId, "dashboardId", id, "state", "default",
                        "dashboardAlias", selected, "filterName", "No such filter"), String.class);
        assertThat(unknownFilter.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(platformGet("/api/dashboard/" + id, token).at("/configuration/widgets")).hasSize(1);

        // Passing the alias together with an existing filter name adds a latest widget instead of
        // a static one.
        String latestStatus = call(HttpMethod.POST, TB + "add-to-dashboard", token,
                Map.of("url", "http://localhost:8888", "viewConfigId", viewId, "dashboardId", id, "state", "default",
                        "dashboardAlias", selected, "filterName", "Thermometer"), String.class).getBody();
        assertThat(latestStatus).isEqualTo("{\"status\":\"OK\"}");
        JsonNode afterLatest = platformGet("/api/dashboard/" + id, token).get("configuration");
        JsonNode latest = null;
        // Picks the widget by type, since the dashboard now holds both kinds.
        for (JsonNode w : afterLatest.get("widgets")) {
            if (w.get("typeAlias").asText().equals("trendz_view_latest")) {
                latest = w;
            }
        }
        assertThat(latest.at("/config/settings/filterName").asText()).isEqualTo("Thermometer");
        assertThat(latest.at("/config/datasources/0/entityAliasId").asText()).isEqualTo(selected.get("id").asText());
        JsonNode layout = afterLatest.at("/states/default/layouts/main/widgets/" + latest.get("id").asText());
        // The latest widget is placed at column 8 of row 0, beside the static widget that is
        // already there.
        assertThat(layout.get("col").asInt()).isEqualTo(8);
        assertThat(layout.get("row").asInt()).isEqualTo(0);
        // Adding the latest widget also sets the alias's default state entity to a platform
        // device.
        JsonNode defaultEntity = afterLatest.at("/entityAliases/" + selected.get("id").asText() + "/filter/defaultStateEntity");
        assertThat(defaultEntity.get("entityType").asText()).isEqualTo("DEVICE");
        assertThat(defaultEntity.get("id").asText()).startsWith("50000000-0000-4000-8000-");

        // on a dashboard without widgets the latest one starts at row 0
        String empty = createDashboard(token, "test latest only " + UUID.randomUUID()).get("id").asText();
        for (JsonNode alias : addAliases(token, empty, thermometer).get("aliases")) {
            if (alias.get("alias").asText().equals("Selected Entity")) {
                call(HttpMethod.POST, TB + "add-to-dashboard", token, Map.of("url", "http://localhost:8888", "viewConfigId", viewId,
                        "dashboardId", empty, "state", "default", "dashboardAlias", alias, "filterName", "Thermometer"), String.class);
            }
        }
        // The dashboard had no widgets before, so only the latest widget's layout entry exists.
        JsonNode onlyLayouts = platformGet("/api/dashboard/" + empty, token).at("/configuration/states/default/layouts/main/widgets");
        assertThat(onlyLayouts).hasSize(1);
        assertThat(onlyLayouts.elements().next().get("row").asInt()).isZero();
    }

    private JsonNode createDashboard(String token, String name) {
        // The dashboard name is sent as the whole request body.
        ResponseEntity<JsonNode> answer = call(HttpMethod.POST, TB + "create-dashboard", token, name, JsonNode.class);
        assertThat(answer.getStatusCode()).as("%s", answer.getBody()).isEqualTo(HttpStatus.OK);
        return answer.getBody();
    }

    private JsonNode load(String token, String id) {
        return call(HttpMethod.GET, TB + "load-dashboard/" + id, token, null, JsonNode.class).getBody();
    }

    private JsonNode addAliases(String token, String dashboardId, JsonNode entity) {
        // entityName is taken from the entity's query type, e.g. "thermometer", not from its
        // display name.
        ResponseEntity<JsonNode> answer = call(HttpMethod.POST, TB + "add-business-entity-aliases-to-dashboard", token,
                Map.of("dashboardId", dashboardId, "entityName", entity.at("/query/type").asText(), "entityId", entity.get("id").asText()), JsonNode.class);
        assertThat(answer.getStatusCode()).as("%s", answer.getBody()).isEqualTo(HttpStatus.OK);
        return answer.getBody();
    }

    /** A business entity of the platform entities of one kind and type, with an entity name field. */
    private JsonNode saveEntity(String token, String entityType, String type) {
        ObjectNode entity = JsonUtils.getObjectMapper().createObjectNode();
        entity.put("name", "test " + type + " " + UUID.randomUUID());
        entity.putObject("query").put("entityType", entityType).put("type", type);
        ObjectNode field = entity.putArray("fields").addObject();
        field.put("name", type);
        field.put("type", "STRING");
        field.putObject("query").put("queryType", "ENTITY_NAME").put("key", type);
        entity.putArray("relations");
        ResponseEntity<JsonNode> saved = call(HttpMethod.POST, "/apiTrendz/businessEntity", token, entity, JsonNode.class);
        assertThat(saved.getStatusCode()).as("%s", saved.getBody()).isEqualTo(HttpStatus.OK);
        // Recorded so the entity is deleted after the test.
        savedEntityIds.add(saved.getBody().get("id").asText());
        return saved.getBody();
    }

    private static String fieldId(JsonNode entity, String name) {
        for (JsonNode f : entity.get("fields")) {
            if (name.equals(f.get("name").asText())) {
                return f.get("id").asText();
            }
        }
        // Fails the test when no field has the given name.
        throw new AssertionError("no field " + name);
    }

    private static JsonNode platformGet(String path, String token) {
        return platformCall(HttpMethod.GET, path, token, null);
    }

    private static JsonNode platformPost(String path, String token, Object body) {
        return platformCall(HttpMethod.POST, path, token, body);
    }

    /**
     * Calls the platform's REST API directly with an X-Authorization bearer header. For GET the
     * body is null, so only the headers are sent.
     */
    private static JsonNode platformCall(HttpMethod method, String path, String token, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Authorization", "Bearer " + token);
        return new RestTemplate().exchange(platform.getUrl() + path, method, new HttpEntity<>(body, headers), JsonNode.class).getBody();
    }
}
