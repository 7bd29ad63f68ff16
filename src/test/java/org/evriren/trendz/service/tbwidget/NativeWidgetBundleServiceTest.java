/*
 * Exercises the widget bundle endpoints in a fixed order, each test relying on the platform state
 * left by the one before. The steps are: status before upload, upload and detection, resource URL
 * updates, and a duplicate title that makes the bundle ambiguous. The server's endpoints are
 * reached through call with the tenant token. platformCall goes straight to the platform's REST
 * API with the same token, to read and alter widget types behind the server's back. The third test
 * overrides the detected platform version through reflection and restores it in finally.
 */
package org.evriren.trendz.service.tbwidget;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.Map;
import java.util.UUID;
import org.evriren.trendz.ApiTestBase;
import org.evriren.trendz.service.provider.TbVersion;
import org.evriren.trendz.service.provider.TbVersionChecker;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.RestTemplate;

/**
 * The widget bundle jobs in the order a user meets them; the stand-in starts without a
 * "Trendz Bundle", and no other test makes one.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NativeWidgetBundleServiceTest extends ApiTestBase {

    /**
     * Used only to read and overwrite its private currentVersion field.
     */
    @Autowired
    private TbVersionChecker versionChecker;

    private static final String TB = "/apiTrendz/tb/";

    @Test
    @Order(1)
    void beforeUploadTheBundleDoesNotExistAndItsResourcesCannotBeUpdated() {
        // Status answers are JSON strings, so the enum name arrives with its quotes.
        assertThat(call(HttpMethod.GET, TB + "get-bundle-status", tenantToken(), null, String.class).getBody())
                .isEqualTo("\"DO_NOT_EXIST\"");
        // With no bundle to update, the update request fails with 500.
        assertThat(call(HttpMethod.POST, TB + "update-bundle-resources", tenantToken(),
                Map.of("trendzUrl", "http://localhost:9999"), String.class).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @Test
    @Order(2)
    void uploadCreatesTheBundleWithResourcesOnThisServerThenFindsIt() {
        String token = tenantToken();
        assertThat(call(HttpMethod.POST, TB + "upload-native-widget-bundle", token,
                Map.of("trendzUrl", "http://localhost:9999"), String.class).getBody()).isEqualTo("\"CREATED\"");

        JsonNode labels = call(HttpMethod.GET, TB + "load-all-native-widget-bundle-labels", token, null, JsonNode.class).getBody();
        // Exactly one label: no other bundle of this title may exist yet.
        assertThat(labels).hasSize(1);
        assertThat(labels.get(0).get("name").asText()).isEqualTo("Trendz Bundle");
        String alias = labels.get(0).get("alias").asText();
        // Lists the bundle's widget types from the platform itself, not through the server.
        JsonNode types = platformGet("/api/widgetTypes?isSystem=false&bundleAlias=" + alias, token);
        assertThat(types.findValuesAsText("alias")).containsExactlyInAnyOrder("trendz_view_static", "trendz_view_latest");
        assertThat(types.get(0).at("/descriptor/resources/0/url").asText())
                .isEqualTo("http://localhost:9999/trendz/assets/trendz-tb-lib-ang12.js");
        assertThat(call(HttpMethod.GET, TB + "get-bundle-status", token, null, String.class).getBody()).isEqualTo("\"LATEST\"");

        // A second upload finds the existing bundle and reports ALREADY_EXISTS instead of creating
        // another.
        assertThat(call(HttpMethod.POST, TB + "upload-native-widget-bundle", token,
                Map.of("trendzUrl", "http://localhost:9999"), String.class).getBody()).isEqualTo("\"ALREADY_EXISTS\"");
        // Selecting the bundle by alias; the fourth test checks that ambiguity clears this
        // selection.
        assertThat(call(HttpMethod.POST, TB + "select-widget-bundle", token, Map.of("alias", alias), JsonNode.class)
                .getBody().get("status").asText()).isEqualTo("OK");
    }

    @Test
    @Order(3)
    void outdatedResourcesAreUpdatedToThisServer() {
        String token = tenantToken();
        String alias = call(HttpMethod.GET, TB + "load-all-native-widget-bundle-labels", token, null, JsonNode.class)
                .getBody().get(0).get("alias").asText();
        // Each type is fetched in full, its first resource URL is pointed at an old path, and it
        // is posted back, so the server now sees stale resources.
        for (JsonNode type : platformGet("/api/widgetTypes?isSystem=false&bundleAlias=" + alias, token)) {
            ObjectNode full = (ObjectNode) platformGet("/api/widgetType/" + type.at("/id/id").asText(), token);
            ((ObjectNode) full.at("/descriptor/resources/0")).put("url", "http://localhost:9999/old/trendz-tb-lib.js");
            platformPost("/api/widgetType", token, full);
        }
        assertThat(call(HttpMethod.GET, TB + "get-bundle-status", token, null, String.class).getBody()).isEqualTo("\"OUTDATED\"");

        // Updating to another host, 7777, answers "CREATED" and rewrites every type's URL to that
        // host.
        assertThat(call(HttpMethod.POST, TB + "update-bundle-resources", token,
                Map.of("trendzUrl", "http://localhost:7777"), String.class).getBody()).isEqualTo("\"CREATED\"");
        for (JsonNode type : platformGet("/api/widgetTypes?isSystem=false&bundleAlias=" + alias, token)) {
            assertThat(platformGet("/api/widgetType/" + type.at("/id/id").asText(), token).at("/descriptor/resources/0/url").asText())
                    .isEqualTo("http://localhost:7777/trendz/assets/trendz-tb-lib-ang12.js");
        }
        assertThat(call(HttpMethod.GET, TB + "get-bundle-status", token, null, String.class).getBody()).isEqualTo("\"LATEST\"");

        // a 3.x platform keeps the library under the bundle path that its bundle file names
        Object detected = ReflectionTestUtils.getField(versionChecker, "currentVersion");
        // A 3.x version expects the library under /trendz/bundle/, so the /trendz/assets/ URLs
        // just written count as OUTDATED.
        ReflectionTestUtils.setField(versionChecker, "currentVersion", new TbVersion(false, TbVersionChecker.TB_3x_VERSION));
        try {
            assertThat(call(HttpMethod.GET, TB + "get-bundle-status", token, null, String.class).getBody()).isEqualTo("\"OUTDATED\"");
            call(HttpMethod.POST, TB + "update-bundle-resources", token, Map.of("trendzUrl", "http://localhost:7777"), String.class);
            for (JsonNode type : platformGet("/api/widgetTypes?isSystem=false&bundleAlias=" + alias, token)) {
                assertThat(platformGet("/api/widgetType/" + type.at("/id/id").asText(), token).at("/descriptor/resources/0/url").asText())
                        .isEqualTo("http://localhost:7777/trendz/bundle/trendz-tb-lib.js");
            }
        } finally {
            // Restored so the next test runs against the detected version again.
            ReflectionTestUtils.setField(versionChecker, "currentVersion", detected);
        }
    }

    @Test
    @Order(4)
    void twoBundlesOfTheSameTitleAreAmbiguousAndClearTheSelection() {
        String token = tenantToken();
        // A second bundle of the same title, made directly on the platform, gives two labels.
        platformPost("/api/widgetsBundle", token, Map.of("title", "Trendz Bundle"));
        assertThat(call(HttpMethod.GET, TB + "load-all-native-widget-bundle-labels", token, null, JsonNode.class).getBody()).hasSize(2);
        assertThat(call(HttpMethod.POST, TB + "upload-native-widget-bundle", token,
                Map.of("trendzUrl", "http://localhost:9999"), String.class).getBody()).isEqualTo("\"AMBIGUOUS\"");

        // Adding a view to a dashboard needs the selected bundle alias, which the ambiguous upload
        // cleared. The error body starts with that message.
        ResponseEntity<String> addView = call(HttpMethod.POST, TB + "add-to-dashboard", token, Map.of("url", "http://localhost:8888",
                "viewConfigId", UUID.randomUUID(), "dashboardId", "70000000-0000-4000-8000-000000000001", "state", "default"), String.class);
        assertThat(addView.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(addView.getBody()).startsWith("Basic bundle alias is not set");
    }

    private static JsonNode platformGet(String path, String token) {
        return platformCall(HttpMethod.GET, path, token, null);
    }

    private static JsonNode platformPost(String path, String token, Object body) {
        return platformCall(HttpMethod.POST, path, token, body);
    }

    /**
     * A new RestTemplate per call, with its default error handler, so any non-2xx answer from the
     * platform throws and fails the test.
     */
    private static JsonNode platformCall(HttpMethod method, String path, String token, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Authorization", "Bearer " + token);
        ResponseEntity<JsonNode> answer = new RestTemplate().exchange(platform.getUrl() + path, method,
                new HttpEntity<>(body, headers), JsonNode.class);
        return answer.getBody();
    }
}
