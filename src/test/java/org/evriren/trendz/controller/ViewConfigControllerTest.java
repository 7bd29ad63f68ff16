/*
 * Drives the view-config REST endpoints end to end over HTTP with tenant and customer tokens, and
 * checks the JSON each call returns. The static config helper builds the body that every save
 * posts. Each test then chains calls on the ids the server hands back, so a later step only makes
 * sense if the earlier ones succeeded in order. The tests cover the whole life of a config, a
 * cache-refresh task tied to a config, rejected input with its status codes and messages, and what
 * a customer may see and change next to a tenant.
 */
package org.evriren.trendz.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Set;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import org.evriren.trendz.domain.definition.view.config.DatePickerConfig;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.definition.view.config.ViewType;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class ViewConfigControllerTest extends ViewApiTestBase {

    /**
     * Base path for every request in this class; the sub-paths below are appended to it, ids and
     * names included as path segments.
     */
    static final String CONFIG = "/apiTrendz/view/config";

    /**
     * Builds a LINE view with a fixed date range and one y-axis field labelled temperature, whose
     * id is random on each call. A null collectionId leaves the collection unset, which the
     * rejected-save case relies on.
     */
    static ViewConfig config(String name, String collectionId) {
        ViewConfig config = new ViewConfig();
        config.setName(name);
        config.setViewType(ViewType.LINE);
        config.setCollectionId(collectionId == null ? null : UUID.fromString(collectionId));
        config.setDatePickerConfig(DatePickerConfig.builder().startTs(1709251200000L).endTs(1709856000000L).build());
        ViewField field = new ViewField();
        field.setId(UUID.randomUUID());
        field.setLabel("temperature");
        config.getyAxis().add(field);
        return config;
    }

    @Test
    void savesReadsRenamesDuplicatesMovesFavoursAndDeletesConfigs() {
        String token = tenantToken();
        // All names are built from this prefix, and the exact-set filter assertions below rely on
        // no other config sharing it.
        String prefix = unique("test-view");
        JsonNode saved = ok(HttpMethod.POST, CONFIG, token, config(prefix + "-one", ROOT));
        String id = saved.get("id").asText();
        // A config saved straight into ROOT is expected to report "/" as its parent path.
        assertThat(saved.get("parentPath").asText()).isEqualTo("/");
        assertThat(saved.get("yAxis").get(0).get("label").asText()).isEqualTo("temperature");

        JsonNode read = ok(HttpMethod.GET, CONFIG + "/" + id, token, null);
        assertThat(read.get("name").asText()).isEqualTo(prefix + "-one");
        assertThat(read.get("viewType").asText()).isEqualTo("LINE");
        assertThat(names(ok(HttpMethod.GET, CONFIG + "/all", token, null))).contains(prefix + "-one");
        JsonNode inRoot = ok(HttpMethod.GET, CONFIG + "/all/" + ROOT, token, null);
        assertThat(names(inRoot)).contains(prefix + "-one");
        // findValuesAsText gathers every taskStatus at any depth of the list; NO_TASKS is expected
        // because no cache refresh was asked for.
        assertThat(inRoot.findValuesAsText("taskStatus")).contains("NO_TASKS");

        // The new name travels as the last path segment, not in a body.
        assertThat(ok(HttpMethod.PUT, CONFIG + "/rename/" + id + "/" + prefix + "-renamed", token, null).asBoolean()).isTrue();
        JsonNode copy = ok(HttpMethod.POST, CONFIG + "/duplicate/" + id + "/" + prefix + "-copy", token, null);
        String copyId = copy.get("id").asText();
        assertThat(copyId).isNotEqualTo(id);
        // The duplicate must give its y-axis field a fresh id instead of sharing the original's.
        assertThat(ok(HttpMethod.GET, CONFIG + "/" + copyId, token, null).get("yAxis").get(0).get("id").asText())
                .isNotEqualTo(read.get("yAxis").get(0).get("id").asText());
        // The filter is sent upper-cased and must still match both names, so matching is expected
        // to ignore case; the original now appears under its new name.
        assertThat(names(ok(HttpMethod.GET, CONFIG + "/filter/" + prefix.toUpperCase(), token, null)))
                .containsExactlyInAnyOrder(prefix + "-renamed", prefix + "-copy");

        String folder = saveCollection(token, prefix + "-folder", ROOT).get("id").asText();
        // Moving one config takes the config id and the target collection id as path segments;
        // afterwards parentPath carries the folder's name.
        assertThat(ok(HttpMethod.PUT, CONFIG + "/" + id + "/" + folder, token, null).asBoolean()).isTrue();
        assertThat(ok(HttpMethod.GET, CONFIG + "/" + id, token, null).get("parentPath").asText()).isEqualTo("/" + prefix + "-folder");
        // Bulk move: the target collection is in the path and the set of config ids is the body.
        assertThat(ok(HttpMethod.PUT, CONFIG + "/" + ROOT, token, Set.of(id, copyId)).asBoolean()).isTrue();
        assertThat(ok(HttpMethod.GET, CONFIG + "/" + id, token, null).get("collectionId").asText()).isEqualTo(ROOT);

        assertThat(ok(HttpMethod.PUT, CONFIG + "/favorite/" + id, token, null).asBoolean()).isTrue();
        // Only the config marked favourite is listed; the copy was never marked.
        assertThat(names(ok(HttpMethod.GET, CONFIG + "/favorite", token, null))).contains(prefix + "-renamed").doesNotContain(prefix + "-copy");
        assertThat(ok(HttpMethod.DELETE, CONFIG + "/favorite/" + id, token, null).asBoolean()).isTrue();
        assertThat(names(ok(HttpMethod.GET, CONFIG + "/favorite", token, null))).doesNotContain(prefix + "-renamed");

        // One config is removed by id and the other through the set endpoint, so both delete paths
        // are exercised; the filter then finds nothing.
        assertThat(ok(HttpMethod.DELETE, CONFIG + "/delete/" + id, token, null).asBoolean()).isTrue();
        assertThat(ok(HttpMethod.POST, CONFIG + "/deleteSet", token, Set.of(copyId)).asBoolean()).isTrue();
        assertThat(names(ok(HttpMethod.GET, CONFIG + "/filter/" + prefix, token, null))).isEmpty();
    }

    @Test
    void cacheRefreshTaskAnswersWithItsSchedulingRecords() {
        String token = tenantToken();
        ViewConfig config = config(unique("test-cache"), ROOT);
        // Turning on auto refresh is what makes the save return a cacheSettings.taskId.
        config.getCacheSettings().setAutoRefreshCache(true);
        JsonNode saved = ok(HttpMethod.POST, CONFIG, token, config);
        String taskId = saved.get("cacheSettings").get("taskId").asText();

        assertThat(ok(HttpMethod.GET, CONFIG + "/schedulingRecords/" + taskId, token, null).isArray()).isTrue();
        assertThat(ok(HttpMethod.GET, CONFIG + "/" + saved.get("id").asText(), token, null).get("cacheSettings").get("taskId").asText()).isEqualTo(taskId);
        // a copy saved with the original's task gets a task of its own
        config.getCacheSettings().setTaskId(UUID.fromString(taskId));
        JsonNode copy = ok(HttpMethod.POST, CONFIG, token, config);
        assertThat(copy.get("cacheSettings").get("taskId").asText()).isNotEqualTo(taskId);
        // The copy is deleted first, so that afterwards the original's task is the only one this
        // test created.
        ok(HttpMethod.DELETE, CONFIG + "/delete/" + copy.get("id").asText(), token, null);

        ok(HttpMethod.DELETE, CONFIG + "/delete/" + saved.get("id").asText(), token, null);
        // Deleting the config must also remove its task, so its scheduling records then answer
        // 404.
        assertThat(fails(HttpMethod.GET, CONFIG + "/schedulingRecords/" + taskId, token, null).getStatusCodeValue()).isEqualTo(404);
    }

    @Test
    void refusesBadIdsAndWrongMoves() {
        String token = tenantToken();
        String id = ok(HttpMethod.POST, CONFIG, token, config(unique("test-ad"), ROOT)).get("id").asText();
        String unknown = UUID.randomUUID().toString();

        // A malformed id is rejected with status 400 and a plain-text message naming the bad
        // value.
        assertThat(fails(HttpMethod.GET, CONFIG + "/x1", token, null).getBody()).isEqualTo("Invalid UUID: x1");
        assertThat(fails(HttpMethod.GET, CONFIG + "/x1", token, null).getStatusCodeValue()).isEqualTo(400);
        assertThat(fails(HttpMethod.GET, CONFIG + "/" + unknown, token, null).getStatusCodeValue()).isEqualTo(404);
        // The save helper was given a null collection id here, so no collection is set.
        assertThat(fails(HttpMethod.POST, CONFIG, token, config("test-no-folder", null)).getBody()).isEqualTo("The config must have collection id.");
        assertThat(fails(HttpMethod.POST, CONFIG, token, config("test-lost-folder", unknown)).getStatusCodeValue()).isEqualTo(404);
        // Removing a favourite mark that was never set answers 404.
        assertThat(fails(HttpMethod.DELETE, CONFIG + "/favorite/" + id, token, null).getStatusCodeValue()).isEqualTo(404);
        assertThat(fails(HttpMethod.PUT, CONFIG + "/" + id + "/" + ROOT, token, null).getBody()).isEqualTo("User trying to move element to the same collection.");
        // The set holds one real and one unknown id. The whole call answers 404, and the next line
        // checks that the real config was not deleted.
        assertThat(fails(HttpMethod.POST, CONFIG + "/deleteSet", token, Set.of(id, unknown)).getStatusCodeValue()).isEqualTo(404);
        assertThat(ok(HttpMethod.GET, CONFIG + "/" + id, token, null).get("id").asText()).isEqualTo(id);
        assertThat(fails(HttpMethod.GET, CONFIG + "/schedulingRecords/" + unknown, token, null).getStatusCodeValue()).isEqualTo(404);
    }

    @Test
    void customerReadsByIdButListsAndChangesOnlyItsOwn() {
        String tenant = tenantToken();
        String customer = customerToken();
        String prefix = unique("test-vcust");
        String tenantView = ok(HttpMethod.POST, CONFIG, tenant, config(prefix + "-tenant", ROOT)).get("id").asText();
        JsonNode customerView = ok(HttpMethod.POST, CONFIG, customer, config(prefix + "-customer", ROOT));
        assertThat(customerView.get("customerId").asText()).isEqualTo("20000000-0000-4000-8000-000000000001");

        // A customer may read a tenant's config by id, yet the filter below lists only its own,
        // and renaming the tenant's config answers 404.
        assertThat(ok(HttpMethod.GET, CONFIG + "/" + tenantView, customer, null).get("name").asText()).isEqualTo(prefix + "-tenant");
        assertThat(names(ok(HttpMethod.GET, CONFIG + "/filter/" + prefix, customer, null))).containsExactly(prefix + "-customer");
        assertThat(fails(HttpMethod.PUT, CONFIG + "/rename/" + tenantView + "/x", customer, null).getStatusCodeValue()).isEqualTo(404);

        assertThat(names(ok(HttpMethod.GET, CONFIG + "/filter/" + prefix, tenant, null))).containsExactlyInAnyOrder(prefix + "-tenant", prefix + "-customer");
        // The tenant sees both configs but is refused the customer's rename, with a message
        // instead of a 404.
        assertThat(fails(HttpMethod.PUT, CONFIG + "/rename/" + customerView.get("id").asText() + "/x", tenant, null).getBody())
                .isEqualTo("You can rename only your config");
    }
}
