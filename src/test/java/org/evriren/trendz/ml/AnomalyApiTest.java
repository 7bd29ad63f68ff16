/*
 * Trains a clustering model on a stretch of thermometer temperatures without the outlier. It then
 * runs anomaly discovery once over a stretch that holds the planted outlier and once over a
 * stretch that does not. It checks that the top-scoring anomaly sits at the outlier and that the
 * raw outlier point can be fetched. Last, it removes anomalies by task and by model and checks
 * what is left. The private anomalies helper posts a filter map and turns the returned JSON array
 * into a list.
 */
package org.evriren.trendz.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.StreamSupport;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class AnomalyApiTest extends MlApiTestBase {

    private static final long OUTLIER_TS = ts("2024-03-04T12:00:00Z"); // temperature 48.5 on Thermometer A-1

    @Test
    void discoveryFindsThePlantedOutlierAndNothingAlikeWhereThereIsNone() throws Exception {
        String token = tenantToken();
        JsonNode thermometer = thermometerEntity(token);
        // The same view field id goes into every dataset here, and the item points come back keyed
        // by it.
        UUID viewFieldId = UUID.randomUUID();
        // trained where the temperature has no outlier
        JsonNode task = createModel(token, "test anomaly model",
                temperatureDataset(thermometer, viewFieldId, ts("2024-03-05T00:00:00Z"), ts("2024-03-08T00:00:00Z")), slidingWindowProperties());
        String modelId = task.path("modelId").asText();
        assertEquals("READY", awaitTask(token, task.path("id").asText()).path("status").asText());

        // The range 03-03 to 03-06 covers OUTLIER_TS on 03-04; the clean range 03-01 to 03-03 and
        // the training range 03-05 to 03-08 do not.
        JsonNode withOutlier = discover(token, modelId, temperatureDataset(thermometer, viewFieldId, ts("2024-03-03T00:00:00Z"), ts("2024-03-06T00:00:00Z")));
        JsonNode clean = discover(token, modelId, temperatureDataset(thermometer, viewFieldId, ts("2024-03-01T00:00:00Z"), ts("2024-03-03T00:00:00Z")));
        assertEquals("READY", withOutlier.path("status").asText());
        assertEquals("READY", clean.path("status").asText());

        List<JsonNode> found = anomalies(token, Map.of("taskIds", List.of(withOutlier.path("id").asText())));
        List<JsonNode> foundInClean = anomalies(token, Map.of("taskIds", List.of(clean.path("id").asText())));
        // orElseThrow fails the test if discovery found no anomaly at all.
        JsonNode top = found.stream().max(Comparator.comparingDouble(a -> a.path("score").asDouble())).orElseThrow();
        assertEquals("Thermometer A-1", top.path("itemName").asText());
        // anomalies are stamped at the last point of their 6-hour windows, so those holding the outlier end within 6 hours after it
        assertTrue(OUTLIER_TS <= top.path("startTs").asLong() && top.path("endTs").asLong() <= OUTLIER_TS + 6 * 3600_000);
        // Every anomaly in the clean range must score below a third of the top score; an empty
        // list passes.
        assertTrue(foundInClean.stream().allMatch(a -> a.path("score").asDouble() < top.path("score").asDouble() / 3));

        // Asks for one hour either side of the outlier; the points come back as an array under the
        // view field id.
        JsonNode points = call(HttpMethod.POST, "/apiTrendz/anomaly/itemPoints", token, Map.of("modelId", modelId,
                "viewFieldId", viewFieldId, "itemName", "Thermometer A-1",
                "startTs", OUTLIER_TS - 3600_000, "endTs", OUTLIER_TS + 3600_000), JsonNode.class).getBody();
        assertTrue(StreamSupport.stream(points.path(viewFieldId.toString()).spliterator(), false)
                .anyMatch(p -> p.path("ts").asLong() == OUTLIER_TS && p.path("value").asDouble() == 48.5));

        assertEquals(Boolean.TRUE, call(HttpMethod.DELETE, "/apiTrendz/anomaly/removeForTask/" + clean.path("id").asText(), token, null, Boolean.class).getBody());
        assertTrue(anomalies(token, Map.of("taskIds", List.of(clean.path("id").asText()))).isEmpty());
        // a task without anomalies
        assertEquals(Boolean.TRUE, call(HttpMethod.DELETE, "/apiTrendz/anomaly/removeForTask/" + UUID.randomUUID(), token, null, Boolean.class).getBody());
        // Removing the clean task's anomalies must leave the outlier task's anomalies untouched.
        assertEquals(found.size(), anomalies(token, Map.of("taskIds", List.of(withOutlier.path("id").asText()))).size());

        assertEquals(Boolean.TRUE, call(HttpMethod.DELETE, "/apiTrendz/anomaly/removeForModel/" + modelId, token, null, Boolean.class).getBody());
        assertTrue(anomalies(token, Map.of("modelIds", List.of(modelId))).isEmpty());
        // Removing by model is also expected to clear the model's task list.
        assertTrue(call(HttpMethod.GET, "/apiTrendz/model/tasks/" + modelId, token, null, JsonNode.class).getBody().isEmpty());
    }

    private List<JsonNode> anomalies(String token, Map<String, Object> filter) {
        JsonNode list = call(HttpMethod.POST, "/apiTrendz/anomaly/get", token, filter, JsonNode.class).getBody();
        return StreamSupport.stream(list.spliterator(), false).collect(java.util.stream.Collectors.toList());
    }
}
