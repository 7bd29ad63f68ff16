/*
 * Helpers the report build tests share: they find the business entities or run discovery to create
 * them, build view and field JSON, post a run and poll it to an end, and read raw telemetry from
 * the platform to compute expected values. Every view gets the fixed range START to END in UTC
 * with the report cache off; tests change cacheSettings afterwards when they need caching. Fields
 * get random ids, and cell and rowsByDeviceAndDay match report cells to fields by those ids.
 */
package org.evriren.trendz.service.view;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.evriren.trendz.ApiTestBase;
import org.evriren.trendz.tools.json.JsonUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** Shared steps of the report build tests: entities from discovery, view JSON, run and wait. */
abstract class ViewTestSupport extends ApiTestBase {

    /**
     * START is midnight UTC on 2024-03-01 and END the last millisecond before 2024-03-08, so the
     * range covers exactly seven UTC days, the 1st to the 7th.
     */
    static final long START = Instant.parse("2024-03-01T00:00:00Z").toEpochMilli();
    static final long END = Instant.parse("2024-03-08T00:00:00Z").toEpochMilli() - 1;

    /** Business entities of the tenant; runs topology discovery once when there are none yet. */
    JsonNode entities(String token) throws InterruptedException {
        JsonNode all = call(HttpMethod.GET, "/apiTrendz/businessEntity/all", token, null, JsonNode.class).getBody();
        if (findEntity(all, "thermometer") == null) {
            call(HttpMethod.POST, "/apiTrendz/init/refresh", token, Map.of(), JsonNode.class);
            // Polls up to 300 times with 100 ms pauses, about 30 seconds, and stops early only
            // once discovery is no longer in progress and the thermometer entity is listed; if
            // time runs out the loop just ends and the assertion below fails.
            for (int i = 0; i < 300; i++) {
                JsonNode status = call(HttpMethod.GET, "/apiTrendz/init/status", token, null, JsonNode.class).getBody();
                if (!status.get("inProgress").asBoolean() && findEntity(
                        call(HttpMethod.GET, "/apiTrendz/businessEntity/all", token, null, JsonNode.class).getBody(), "thermometer") != null) {
                    break;
                }
                Thread.sleep(100);
            }
            all = call(HttpMethod.GET, "/apiTrendz/businessEntity/all", token, null, JsonNode.class).getBody();
        }
        assertThat(findEntity(all, "thermometer")).isNotNull();
        return all;
    }

    /**
     * Returns the first entity whose name matches exactly, or null when none does; entities reads
     * null as discovery not having run.
     */
    static JsonNode findEntity(JsonNode all, String name) {
        for (JsonNode e : all) {
            if (name.equals(e.get("name").asText())) {
                return e;
            }
        }
        return null;
    }

    /**
     * Unlike findEntity, a missing field fails the test at once, with the entity's JSON in the
     * message.
     */
    static JsonNode findField(JsonNode entity, String name) {
        for (JsonNode f : entity.get("fields")) {
            if (name.equals(f.get("name").asText())) {
                return f;
            }
        }
        throw new AssertionError("no field " + name + " in " + entity);
    }

    /** A view field of an entity field with the given aggregation. */
    static ObjectNode field(JsonNode entity, String fieldName, String aggregation) {
        ObjectNode f = JsonUtils.getObjectMapper().createObjectNode();
        // A new random id per call keeps each view field distinct, since report cells name their
        // field by this id.
        f.put("id", UUID.randomUUID().toString());
        f.put("entityFieldId", findField(entity, fieldName).get("id").asText());
        f.put("businessEntityId", entity.get("id").asText());
        f.put("aggregationType", aggregation);
        f.put("label", fieldName);
        return f;
    }

    /** A view field with a prediction of the next two days by the given method. */
    static ObjectNode field(JsonNode entity, String fieldName, String aggregation, String predictionMethod) {
        ObjectNode f = field(entity, fieldName, aggregation);
        f.put("predictionEnabled", true);
        // 2 * 86400 seconds is 172800, two days.
        f.put("predictionRangeSec", 2 * 86400);
        f.put("predictionMethod", predictionMethod);
        return f;
    }

    /**
     * Builds a virtual date field for the x axis; grouping is a name such as FULL_DATE or
     * FULL_HOUR, as the tests pass it.
     */
    static ObjectNode dateField(String grouping) {
        ObjectNode f = JsonUtils.getObjectMapper().createObjectNode();
        f.put("id", UUID.randomUUID().toString());
        f.put("virtualDateField", true);
        f.put("dateGrouping", grouping);
        f.put("label", "Date");
        return f;
    }

    /**
     * Builds a TABLE view over START to END in UTC with the given axis fields in the given order.
     * Cached telemetry is aggregated by FULL_DATE, and cacheSettings stays a mutable object node
     * that callers may change before running.
     */
    static ObjectNode view(String name, List<ObjectNode> xAxis, List<ObjectNode> yAxis) {
        ObjectNode v = JsonUtils.getObjectMapper().createObjectNode();
        v.put("id", UUID.randomUUID().toString());
        v.put("name", name);
        v.put("viewType", "TABLE");
        v.put("tzName", "UTC");
        ObjectNode picker = v.putObject("datePickerConfig");
        picker.put("startTs", START);
        picker.put("endTs", END);
        ObjectNode cache = v.putObject("cacheSettings");
        cache.put("useReportCache", false);
        cache.put("cachingDateAggregation", "FULL_DATE");
        ArrayNode x = v.putArray("xAxis");
        xAxis.forEach(x::add);
        ArrayNode y = v.putArray("yAxis");
        yAxis.forEach(y::add);
        return v;
    }

    JsonNode run(String token, JsonNode view) throws InterruptedException {
        JsonNode task = call(HttpMethod.POST, "/apiTrendz/view/runtime/run", token, view, JsonNode.class).getBody();
        // A task whose id is JSON null was not started; the assertion prints the whole task.
        assertThat(task.get("id").isNull()).as("task %s", task).isFalse();
        return waitTask(token, task.get("id").asText());
    }

    /**
     * Polls up to 600 times with 100 ms pauses, about a minute, and returns as soon as the task is
     * finished or canceled; path() reads a missing flag as false, so an incomplete answer just
     * means another round.
     */
    JsonNode waitTask(String token, String taskId) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            ResponseEntity<JsonNode> answer = call(HttpMethod.GET, "/apiTrendz/view/runtime/get/" + taskId, token, null, JsonNode.class);
            JsonNode task = answer.getBody();
            if (task.path("finished").asBoolean() || task.path("canceled").asBoolean()) {
                return task;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task " + taskId + " did not finish");
    }

    /** Raw points [ts, value] of a device's key in [START, END] read straight from the platform stand-in. */
    static List<double[]> raw(String token, String deviceId, String key) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Authorization", "Bearer " + token);
        // END + 1 is midnight of 2024-03-08, the instant END came from; limit 100000 and ascending
        // order ask for every point of the range in time order.
        JsonNode answer = new RestTemplate().exchange(platform.getUrl() + "/api/plugins/telemetry/DEVICE/" + deviceId
                        + "/values/timeseries?keys=" + key + "&startTs=" + START + "&endTs=" + (END + 1) + "&limit=100000&orderBy=ASC",
                HttpMethod.GET, new HttpEntity<>(headers), JsonNode.class).getBody();
        List<double[]> points = new ArrayList<>();
        // Timestamps are held as doubles; epoch milliseconds in 2024 are about 1.7e12, far below
        // 2^53, so they convert back to long without loss.
        answer.get(key).forEach(p -> points.add(new double[]{p.get("ts").asLong(), p.get("value").asDouble()}));
        return points;
    }

    /** Raw values grouped by UTC date label (yyyy-MM-dd). */
    static TreeMap<String, List<Double>> byDay(List<double[]> points) {
        TreeMap<String, List<Double>> days = new TreeMap<>();
        for (double[] p : points) {
            // A point at 2024-03-01T23:59:59Z lands on 2024-03-01, so the days here follow the
            // same UTC boundaries as the views.
            String day = LocalDate.ofInstant(Instant.ofEpochMilli((long) p[0]), ZoneOffset.UTC).toString();
            // The TreeMap keeps days in date order, since yyyy-MM-dd labels sort as dates.
            days.computeIfAbsent(day, d -> new ArrayList<>()).add(p[1]);
        }
        return days;
    }

    /** The value of a report cell, looked up by view field id. */
    static JsonNode cell(JsonNode row, JsonNode viewField) {
        // Returns the data of the first cell whose viewFieldId equals the field's id, or null when
        // the row has no such cell.
        for (JsonNode c : row.get("cells")) {
            if (c.get("viewFieldId").asText().equals(viewField.get("id").asText())) {
                return c.get("data");
            }
        }
        return null;
    }

    /** Report rows keyed by "device name|date label". */
    static java.util.Map<String, JsonNode> rowsByDeviceAndDay(JsonNode task, JsonNode nameField, JsonNode dateField) {
        java.util.Map<String, JsonNode> rows = new TreeMap<>();
        for (JsonNode row : task.get("result").get("rows")) {
            // Rows that share a device and date label replace one another, so the map size counts
            // distinct pairs.
            rows.put(cell(row, nameField).asText() + "|" + cell(row, dateField).asText(), row);
        }
        return rows;
    }
}
