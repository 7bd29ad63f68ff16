/*
 * Finds the discovered "thermometer" business entity, starting topology discovery and polling
 * until it appears, then builds view-field JSON from that entity's fields. It also averages raw
 * readings fetched straight from the platform's telemetry API, outside the application under test.
 * Subclasses call thermometer first and pass the returned entity to viewField or fieldId. The API
 * tests compare report values with platformAverage over the same window.
 */
package org.evriren.trendz.service.script;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.evriren.trendz.ApiTestBase;
import org.evriren.trendz.tools.json.JsonUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

/**
 * Shared steps of the script, filter and public API tests: the "thermometer" business entity from
 * topology discovery, its fields as view fields, and the stand-in's own readings to compare with.
 */
public abstract class DiscoveredThermometerTestBase extends ApiTestBase {

    /**
     * START and END give a one-week window that subclasses use as a view's saved dates and as the
     * range for the reference average.
     */
    public static final long START = Instant.parse("2024-03-01T00:00:00Z").toEpochMilli();
    public static final long END = Instant.parse("2024-03-08T00:00:00Z").toEpochMilli();
    /**
     * Platform device id whose raw readings the API tests average; it is passed to platformAverage
     * as the deviceId.
     */
    public static final String THERMOMETER_A1 = "50000000-0000-4000-8000-000000000001";

    /** The discovered "thermometer" entity; runs discovery when it is not there yet. */
    protected JsonNode thermometer(String token) throws InterruptedException {
        JsonNode entity = find(token);
        if (entity == null) {
            // Starts discovery once, only when the first lookup finds nothing. Progress is then
            // read from the status endpoint.
            call(HttpMethod.POST, "/apiTrendz/init/refresh", token, Map.of(), JsonNode.class);
            // Up to 600 polls 100 ms apart, so discovery gets roughly a minute.
            for (int i = 0; i < 600; i++) {
                JsonNode status = call(HttpMethod.GET, "/apiTrendz/init/status", token, null, JsonNode.class).getBody();
                // The lookup runs only once discovery reports it is no longer in progress, and the
                // assignment inside the condition keeps the found entity. If discovery finishes
                // without a thermometer, polling continues until the loop runs out.
                if (!status.path("inProgress").asBoolean() && (entity = find(token)) != null) {
                    break;
                }
                Thread.sleep(100);
            }
        }
        // Fails with a description when neither the first lookup nor any poll found the entity,
        // rather than returning null.
        assertThat(entity).as("discovered thermometer").isNotNull();
        return entity;
    }

    /**
     * Returns the first business entity whose name is exactly "thermometer", or null when there is
     * none.
     */
    private JsonNode find(String token) {
        for (JsonNode e : call(HttpMethod.GET, "/apiTrendz/businessEntity/all", token, null, JsonNode.class).getBody()) {
            if ("thermometer".equals(e.path("name").asText())) {
                return e;
            }
        }
        return null;
    }

    protected static String fieldId(JsonNode entity, String name) {
        for (JsonNode f : entity.get("fields")) {
            if (name.equals(f.get("name").asText())) {
                return f.get("id").asText();
            }
        }
        // The message includes the whole entity JSON, so a missing field can be seen among those
        // present.
        throw new AssertionError("no field " + name + " in " + entity);
    }

    /** A view field of an entity field, with a fresh id. */
    protected static ObjectNode viewField(JsonNode entity, String fieldName, String aggregation) {
        ObjectNode f = JsonUtils.getObjectMapper().createObjectNode();
        // A random id keeps each view field distinct, and runtime filters point at a field by this
        // id.
        f.put("id", UUID.randomUUID().toString());
        f.put("entityFieldId", fieldId(entity, fieldName));
        f.put("businessEntityId", entity.get("id").asText());
        f.put("aggregationType", aggregation);
        f.put("label", fieldName);
        return f;
    }

    /** Average of the stand-in's raw readings of a device key in [startTs, endTs). */
    protected static double platformAverage(String token, String deviceId, String key, long startTs, long endTs) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Authorization", "Bearer " + token);
        // Uses the platform's own REST API with an X-Authorization bearer header. The limit of
        // 100000 caps the number of points returned.
        JsonNode answer = new RestTemplate().exchange(platform.getUrl() + "/api/plugins/telemetry/DEVICE/" + deviceId
                        + "/values/timeseries?keys=" + key + "&startTs=" + startTs + "&endTs=" + endTs + "&limit=100000",
                HttpMethod.GET, new HttpEntity<>(headers), JsonNode.class).getBody();
        double sum = 0;
        int count = 0;
        for (JsonNode point : answer.get(key)) {
            sum += point.get("value").asDouble();
            count++;
        }
        // An empty series would make the division below return NaN, so the assertion fails first.
        assertThat(count).isPositive();
        // Plain arithmetic mean: readings 20.0 and 23.0 give 21.5.
        return sum / count;
    }
}
