/*
 * Gives the ML tests a shared flow. thermometerEntity makes sure topology discovery has run and
 * returns the entity. temperatureDataset builds a request body over that entity's temperature
 * field. createModel and discover post such bodies, and awaitTask polls the returned task until it
 * settles. All times are epoch milliseconds from ts.
 */
package org.evriren.trendz.ml;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import org.evriren.trendz.ApiTestBase;
import org.evriren.trendz.ml.domain.MlProperties;
import org.springframework.http.HttpMethod;

/**
 * Helpers for the model, anomaly and task tests: the thermometer business entity from topology
 * discovery, dataset configs over its temperature telemetry, and task polling.
 */
public abstract class MlApiTestBase extends ApiTestBase {

    protected static long ts(String instant) {
        // For example "2024-03-04T12:00:00Z" gives 1709553600000; malformed text throws
        // DateTimeParseException.
        return Instant.parse(instant).toEpochMilli();
    }

    /** Runs topology discovery unless it was run before; returns the thermometer business entity. */
    protected JsonNode thermometerEntity(String token) throws InterruptedException {
        JsonNode status = call(HttpMethod.GET, "/apiTrendz/init/status", token, null, JsonNode.class).getBody();
        // A refresh is requested only when discovery is neither done nor running, so a run already
        // under way is not started twice.
        if (!status.path("inited").asBoolean() && !status.path("inProgress").asBoolean()) {
            call(HttpMethod.POST, "/apiTrendz/init/refresh", token, Map.of(), JsonNode.class);
        }
        // Waits up to 300 polls of 200 ms, 60 s in all. On timeout it still searches the entities,
        // and the throw below reports the failure if nothing matches.
        for (int i = 0; i < 300 && !status.path("inited").asBoolean(); i++) {
            Thread.sleep(200);
            status = call(HttpMethod.GET, "/apiTrendz/init/status", token, null, JsonNode.class).getBody();
        }
        for (JsonNode entity : call(HttpMethod.GET, "/apiTrendz/businessEntity/all", token, null, JsonNode.class).getBody()) {
            // The entity must both be named thermometer and have a temperature field, since the
            // datasets need that field's id.
            if ("thermometer".equals(entity.path("name").asText()) && fieldId(entity, "temperature") != null) {
                return entity;
            }
        }
        throw new IllegalStateException("no thermometer entity");
    }

    protected static String fieldId(JsonNode entity, String name) {
        // path on a missing fields node gives an empty node, so the loop does not run and null is
        // returned. With duplicate names, the first match wins.
        for (JsonNode field : entity.path("fields")) {
            if (name.equals(field.path("name").asText())) {
                return field.path("id").asText();
            }
        }
        return null;
    }

    /** A dataset over the entity's temperature, with a view field id of its own. */
    protected static Map<String, Object> temperatureDataset(JsonNode entity, UUID viewFieldId, long startTs, long endTs) {
        Map<String, Object> field = new HashMap<>();
        field.put("id", viewFieldId);
        // Can be null when the entity has no temperature field; HashMap accepts a null value.
        field.put("entityFieldId", fieldId(entity, "temperature"));
        field.put("businessEntityId", entity.path("id").asText());
        field.put("aggregationType", "AVG");
        Map<String, Object> dataset = new HashMap<>();
        dataset.put("fields", List.of(field));
        // Hidden fields and runtime filters are sent as empty lists rather than left out.
        dataset.put("hiddenFields", new ArrayList<>());
        dataset.put("runtimeFilters", new ArrayList<>());
        dataset.put("startTs", startTs);
        dataset.put("endTs", endTs);
        dataset.put("tzName", "UTC");
        return dataset;
    }

    /** 6-hour windows sliding by about an hour, each reduced to 6 hourly averages; 3 k-means clusters. */
    protected static MlProperties slidingWindowProperties() {
        MlProperties props = MlProperties.defaultProps();
        props.getClusteringProperties().setClustersCount(3);
        props.getSegmentSplitProperties().setType(MlProperties.SegmentSplitType.SLIDING_WINDOW);
        props.getSegmentSplitProperties().setWindowSizeMs(6 * 3600_000L);
        // 17 % of the 21,600,000 ms window is 3,672,000 ms, about 61 minutes between window
        // starts.
        props.getSegmentSplitProperties().setSlidingStepPercent(17);
        props.getSegmentFilterProperties().setMinSize(6);
        // Sets minimums of 6 points and 5 hours, both below the window's 6 hours.
        props.getSegmentFilterProperties().setMinDurationMs(5 * 3600_000L);
        props.getFeatureProperties().setAggregatedIntervals(6);
        return props;
    }

    protected JsonNode createModel(String token, String name, Map<String, Object> dataset, MlProperties props) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", name);
        body.put("modelType", "CLUSTERING");
        body.put("datasetConfig", dataset);
        body.put("mlProperties", props);
        // The response is the build task; callers read its id to await it and its modelId for
        // later calls.
        return call(HttpMethod.POST, "/apiTrendz/model/create", token, body, JsonNode.class).getBody();
    }

    /** Polls /apiTrendz/task/{id} until the task leaves QUEUED / IN_PROGRESS. */
    protected JsonNode awaitTask(String token, String taskId) throws InterruptedException {
        JsonNode task = null;
        // At most 600 polls of 200 ms, 120 s in all. If the task is still pending then, it is
        // returned as is, so the caller's status assertion fails.
        for (int i = 0; i < 600; i++) {
            task = call(HttpMethod.GET, "/apiTrendz/task/" + taskId, token, null, JsonNode.class).getBody();
            // matches needs the whole text to match, so a missing status reads as empty text and
            // counts as settled.
            if (!task.path("status").asText().matches("QUEUED|IN_PROGRESS")) {
                return task;
            }
            Thread.sleep(200);
        }
        return task;
    }

    protected JsonNode discover(String token, String modelId, Map<String, Object> dataset) throws InterruptedException {
        JsonNode task = call(HttpMethod.POST, "/apiTrendz/anomaly/discover/" + modelId, token, dataset, JsonNode.class).getBody();
        // Returns the settled discovery task, not the first response.
        return awaitTask(token, task.path("id").asText());
    }
}
