/*
 * Tests export and import of business entities, view folders and view configs through the REST
 * API. create makes one of each and returns their ids in a fixed order: entity, folder, view. only
 * trims a full export down to just those three, so an import touches nothing else in the tenant.
 * The first test restores deleted items from such a payload. The second shows that an import skips
 * views that already exist and turns off scheduling on the ones it adds.
 */
package org.evriren.trendz.service.migration;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.evriren.trendz.ApiTestBase;
import org.evriren.trendz.domain.definition.view.config.ViewCollection;
import org.evriren.trendz.tools.json.JsonUtils;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class MigrationServiceTest extends ApiTestBase {

    /**
     * Fails with the method, path and response body in the message whenever the status is not 200,
     * and otherwise returns the body.
     */
    private JsonNode ok(HttpMethod method, String path, String token, Object body) {
        ResponseEntity<JsonNode> answer = call(method, path, token, body, JsonNode.class);
        assertThat(answer.getStatusCodeValue()).as(method + " " + path + " " + answer.getBody()).isEqualTo(200);
        return answer.getBody();
    }

    /**
     * Linear search by the id text. path avoids a null check on nodes without an id, and the
     * method returns null when nothing matches.
     */
    private static JsonNode byId(JsonNode list, String id) {
        for (JsonNode node : list) {
            if (id.equals(node.path("id").asText())) {
                return node;
            }
        }
        return null;
    }

    /** An entity, a folder and a view in it, made by the test; returns their ids. */
    private List<String> create(String token, String name) {
        // The entity starts with no fields and queries devices whose type equals the test's unique
        // name.
        String entityId = ok(HttpMethod.POST, "/apiTrendz/businessEntity", token, Map.of("name", name,
                "query", Map.of("entityType", "DEVICE", "type", name),
                "fields", List.of())).get("id").asText();
        // The folder is placed under the fixed root collection.
        String collectionId = ok(HttpMethod.POST, "/apiTrendz/view/collection", token,
                Map.of("name", name, "parentId", ViewCollection.ROOT_ID.toString())).get("id").asText();
        // The date range is 7 days long: 1709856000000 - 1709251200000 = 604800000 ms.
        String configId = ok(HttpMethod.POST, "/apiTrendz/view/config", token, Map.of("name", name, "viewType", "TABLE",
                "collectionId", collectionId, "datePickerConfig", Map.of("startTs", 1709251200000L, "endTs", 1709856000000L))).get("id").asText();
        return List.of(entityId, collectionId, configId);
    }

    /**
     * Relies on the id order from create: index 0 is the entity, 1 the folder, 2 the view.
     */
    private static ObjectNode only(JsonNode export, List<String> ids) {
        ObjectNode data = JsonUtils.getObjectMapper().createObjectNode();
        data.putArray("businessEntities").add(byId(export.get("businessEntities"), ids.get(0)));
        data.putArray("viewCollections").add(byId(export.get("viewCollections"), ids.get(1)));
        data.putArray("viewConfigs").add(byId(export.get("viewConfigs"), ids.get(2)));
        return data;
    }

    @Test
    void exportThenImportRestoresDeletedEntitiesAndViews() {
        String token = tenantToken();
        // An 8-character random suffix keeps names unique, so leftovers from earlier runs cannot
        // match.
        String name = "test-mig-" + UUID.randomUUID().toString().substring(0, 8);
        List<String> ids = create(token, name);

        JsonNode export = ok(HttpMethod.GET, "/apiTrendz/migration/export", token, null);
        assertThat(byId(export.get("businessEntities"), ids.get(0)).get("name").asText()).isEqualTo(name);
        assertThat(byId(export.get("viewCollections"), ids.get(1)).get("name").asText()).isEqualTo(name);
        // The exported view still points at the folder it was created in.
        assertThat(byId(export.get("viewConfigs"), ids.get(2)).get("collectionId").asText()).isEqualTo(ids.get(1));
        // The payload is captured before anything is deleted, so it can bring the items back
        // later.
        ObjectNode mine = only(export, ids);

        // Deletes the view first, then its folder, then the entity.
        ok(HttpMethod.DELETE, "/apiTrendz/view/config/delete/" + ids.get(2), token, null);
        ok(HttpMethod.DELETE, "/apiTrendz/view/collection/delete/" + ids.get(1), token, null);
        ok(HttpMethod.DELETE, "/apiTrendz/businessEntity/delete/" + ids.get(0), token, null);
        // A second export confirms the deletions took effect.
        JsonNode emptied = ok(HttpMethod.GET, "/apiTrendz/migration/export", token, null);
        assertThat(byId(emptied.get("businessEntities"), ids.get(0))).isNull();
        assertThat(byId(emptied.get("viewConfigs"), ids.get(2))).isNull();

        JsonNode imported = ok(HttpMethod.POST, "/apiTrendz/migration/import", token, mine);
        // The import response lists the views it created: exactly the one in the payload.
        assertThat(imported.get("viewConfigs").size()).isOne();
        assertThat(ok(HttpMethod.GET, "/apiTrendz/businessEntity/" + ids.get(0), token, null).get("name").asText()).isEqualTo(name);
        assertThat(ok(HttpMethod.GET, "/apiTrendz/view/collection/" + ids.get(1), token, null).get("name").asText()).isEqualTo(name);
        JsonNode config = ok(HttpMethod.GET, "/apiTrendz/view/config/" + ids.get(2), token, null);
        assertThat(config.get("name").asText()).isEqualTo(name);
        // Ids are kept on import, so the restored view still refers to the restored folder.
        assertThat(config.get("collectionId").asText()).isEqualTo(ids.get(1));
    }

    @Test
    void importSkipsExistingViewsAndSwitchesOffScheduledWork() {
        String token = tenantToken();
        String name = "test-mig-" + UUID.randomUUID().toString().substring(0, 8);
        List<String> ids = create(token, name);
        ObjectNode data = only(ok(HttpMethod.GET, "/apiTrendz/migration/export", token, null), ids);

        ((ObjectNode) data.get("viewConfigs").get(0)).put("name", name + "-changed");
        // The copy has a new random id, so the server sees it as a new view.
        ObjectNode copy = ((ObjectNode) data.get("viewConfigs").get(0)).deepCopy();
        copy.put("id", UUID.randomUUID().toString());
        copy.put("name", name + "-copy");
        // Turns on auto-refresh caching and calculated telemetry saving, each with a task id, to
        // see what import does to scheduled work.
        copy.set("cacheSettings", JsonUtils.getObjectMapper().valueToTree(Map.of("useReportCache", true,
                "autoRefreshCache", true, "taskId", UUID.randomUUID().toString())));
        copy.set("savingCalculatedTelemetrySettings", JsonUtils.getObjectMapper().valueToTree(Map.of("enable", true,
                "taskId", UUID.randomUUID().toString())));
        ((ArrayNode) data.get("viewConfigs")).add(copy);

        JsonNode imported = ok(HttpMethod.POST, "/apiTrendz/migration/import", token, data);
        // Only the copy is imported; the view whose id already exists is skipped.
        assertThat(imported.get("viewConfigs").findValuesAsText("name")).containsExactly(name + "-copy");
        // The stored view keeps its original name, not the changed one from the payload.
        assertThat(ok(HttpMethod.GET, "/apiTrendz/view/config/" + ids.get(2), token, null).get("name").asText()).isEqualTo(name);
        JsonNode saved = ok(HttpMethod.GET, "/apiTrendz/view/config/" + copy.get("id").asText(), token, null);
        // Import turns off cache auto-refresh and clears its task id, so no scheduled task carries
        // over.
        assertThat(saved.get("cacheSettings").get("autoRefreshCache").asBoolean()).isFalse();
        assertThat(saved.get("cacheSettings").get("taskId").isNull()).isTrue();
        // Calculated telemetry saving is also turned off, and its task id is cleared.
        assertThat(saved.get("savingCalculatedTelemetrySettings").get("enable").asBoolean()).isFalse();
        assertThat(saved.get("savingCalculatedTelemetrySettings").get("taskId").isNull()).isTrue();
    }
}
