/*
 * Helpers for the view and business entity tests built on ApiTestBase. Test classes share one
 * database, so unique appends a random suffix to names. ok sends a request, fails the test on any
 * status but 200 and returns the JSON body. fails returns the raw answer for error checks.
 */
package org.evriren.trendz.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import org.evriren.trendz.ApiTestBase;
import org.evriren.trendz.domain.definition.view.config.DatePickerConfig;
import org.evriren.trendz.domain.definition.view.config.ViewCollection;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewType;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** Calls shared by the view config, view collection and business entity tests. */
abstract class ViewApiTestBase extends ApiTestBase {

    static final String ROOT = ViewCollection.ROOT_ID.toString();
    static final String API = "/apiTrendz/view/collection";

    static String unique(String name) {
        // For example, unique("test-col") gives test-col- followed by the first eight hex digits
        // of a random UUID.
        return name + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    JsonNode ok(HttpMethod method, String path, String token, Object body) {
        ResponseEntity<JsonNode> answer = call(method, path, token, body, JsonNode.class);
        // The description holds the method, the path and the body, so a failure shows the server's
        // answer.
        assertThat(answer.getStatusCodeValue()).as(method + " " + path + " " + answer.getBody()).isEqualTo(200);
        return answer.getBody();
    }

    JsonNode saveCollection(String token, String name, String parentId) {
        ViewCollection collection = new ViewCollection();
        collection.setName(name);
        collection.setParentId(UUID.fromString(parentId));
        return ok(HttpMethod.POST, API, token, collection);
    }

    JsonNode saveConfig(String token, String name, String collectionId) {
        ViewConfig config = new ViewConfig();
        config.setName(name);
        config.setViewType(ViewType.TABLE);
        config.setCollectionId(UUID.fromString(collectionId));
        // The date range is in epoch milliseconds: 1709856000000 minus 1709251200000 is 604800000,
        // exactly seven days.
        config.setDatePickerConfig(DatePickerConfig.builder().startTs(1709251200000L).endTs(1709856000000L).build());
        return ok(HttpMethod.POST, "/apiTrendz/view/config", token, config);
    }

    static List<String> names(JsonNode list) {
        // findValuesAsText collects name at any depth, so nested objects with a name field also
        // count.
        return list.findValuesAsText("name");
    }

    ResponseEntity<String> fails(HttpMethod method, String path, String token, Object body) {
        return call(method, path, token, body, String.class);
    }
}
