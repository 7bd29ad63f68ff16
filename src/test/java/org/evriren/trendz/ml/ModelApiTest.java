/*
 * Trains clustering models through the model API and inspects the results. The first test builds a
 * three-cluster model on a week of thermometer temperatures. It checks the build task and its
 * steps, the stored clusters and field statistics, and the model list. It also enables daily
 * autodiscovery and runs a discovery tied to the model. Finally it checks that deleting the model
 * removes the model, its tasks and its list entry. The second test checks that a custom clusterer
 * asked for 1000 clusters, with the anomaly percentile at 100, still ends READY.
 */
package org.evriren.trendz.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.StreamSupport;

import com.fasterxml.jackson.databind.JsonNode;
import org.evriren.trendz.ml.domain.MlProperties;
import org.evriren.trendz.tools.json.JsonUtils;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class ModelApiTest extends MlApiTestBase {

    @Test
    void modelIsTrainedOnTheDevicesTelemetryListedAutodiscoveredAndDeleted() throws Exception {
        String token = tenantToken();
        JsonNode thermometer = thermometerEntity(token);
        UUID viewFieldId = UUID.randomUUID();
        MlProperties props = MlProperties.defaultProps();
        props.getClusteringProperties().setClustersCount(3);
        Map<String, Object> week = temperatureDataset(thermometer, viewFieldId, ts("2024-03-01T00:00:00Z"), ts("2024-03-08T00:00:00Z"));

        JsonNode task = createModel(token, "test week model", week, props);
        assertEquals("BUILD_MODEL", task.path("type").asText());
        String modelId = task.path("modelId").asText();
        // jsonResult is a JSON string, so it is parsed again; the id inside it must be the new
        // model's id.
        assertEquals(modelId, JsonUtils.fromJson(task.path("jsonResult").asText(), JsonNode.class).path("id").asText());

        task = awaitTask(token, task.path("id").asText());
        assertEquals("READY", task.path("status").asText());
        // The build must report exactly four progress steps, each completed.
        assertEquals(4, task.path("progress").path("steps").size());
        task.path("progress").path("steps").forEach(step -> assertTrue(step.path("completed").asBoolean()));

        JsonNode model = call(HttpMethod.GET, "/apiTrendz/model/get/" + modelId, token, null, JsonNode.class).getBody();
        assertEquals("READY", model.path("status").asText());
        // The stored model must hold as many clusters as were requested, each with a non-empty
        // centroid.
        assertEquals(3, model.path("clusters").size());
        model.path("clusters").forEach(cluster -> assertFalse(cluster.path("centroid").isEmpty()));
        // the seed's temperatures of the three thermometers, the planted 48.5 included
        JsonNode statistic = model.path("properties").path("featureProperties").path("fieldStatistic").path(viewFieldId.toString());
        // The maximum must equal the planted 48.5 exactly, while the minimum and the average stay
        // in the normal range.
        assertEquals(48.5, statistic.path("max").asDouble());
        assertTrue(statistic.path("min").asDouble() > 15 && statistic.path("avg").asDouble() < 25);

        JsonNode all = call(HttpMethod.GET, "/apiTrendz/model/getAll", token, null, JsonNode.class).getBody();
        assertTrue(StreamSupport.stream(all.spliterator(), false)
                .anyMatch(m -> modelId.equals(m.path("id").asText()) && "READY".equals(m.path("status").asText())
                        && thermometer.path("id").asText().equals(m.path("businessEntityId").asText())));

        JsonNode settings = call(HttpMethod.POST, "/apiTrendz/model/tasks/autodiscover/", token,
                Map.of("modelId", modelId, "enable", true, "unit", "DAY", "unitCount", 1), JsonNode.class).getBody();
        assertTrue(settings.path("enable").asBoolean());
        model = call(HttpMethod.GET, "/apiTrendz/model/get/" + modelId, token, null, JsonNode.class).getBody();
        assertTrue(model.path("autodiscoverEnabled").asBoolean());
        assertEquals("DAY", model.path("unit").asText());
        // textValue is null unless the node is text, so this checks that a job id string was
        // stored.
        assertNotNull(model.path("autodiscoverJobId").textValue());

        JsonNode discovery = discover(token, modelId, temperatureDataset(thermometer, viewFieldId, ts("2024-03-06T00:00:00Z"), ts("2024-03-08T00:00:00Z")));
        JsonNode modelTasks = call(HttpMethod.GET, "/apiTrendz/model/tasks/" + modelId, token, null, JsonNode.class).getBody();
        // the enabled autodiscovery may add its own FIND_ANOMALIES task
        assertTrue(StreamSupport.stream(modelTasks.spliterator(), false).anyMatch(t -> discovery.path("id").asText().equals(t.path("id").asText())));
        // The build task is not expected in this list; every listed task must be a discovery task.
        modelTasks.forEach(t -> assertEquals("FIND_ANOMALIES", t.path("type").asText()));

        assertEquals(Boolean.TRUE, call(HttpMethod.DELETE, "/apiTrendz/model/delete/" + modelId, token, null, Boolean.class).getBody());
        assertFalse(call(HttpMethod.GET, "/apiTrendz/model/get/" + modelId, token, null, String.class).getStatusCode().is2xxSuccessful());
        // Deleting the model must also take away its discovery task.
        assertFalse(call(HttpMethod.GET, "/apiTrendz/task/" + discovery.path("id").asText(), token, null, String.class).getStatusCode().is2xxSuccessful());
        all = call(HttpMethod.GET, "/apiTrendz/model/getAll", token, null, JsonNode.class).getBody();
        assertTrue(StreamSupport.stream(all.spliterator(), false).noneMatch(m -> modelId.equals(m.path("id").asText())));
    }

    @Test
    void customClustererWithMoreClustersThanPicksAndAPercentileOfHundredTrain() throws Exception {
        String token = tenantToken();
        JsonNode thermometer = thermometerEntity(token);
        MlProperties props = MlProperties.defaultProps();
        props.getClusteringProperties().setClusterAlgorithm(MlProperties.ClusterAlgorithm.CUSTOM);
        props.getClusteringProperties().setClustersCount(1000);
        props.getAnomalyExtractProperties().setPercentile(100);
        JsonNode task = createModel(token, "test custom model",
                temperatureDataset(thermometer, UUID.randomUUID(), ts("2024-03-01T00:00:00Z"), ts("2024-03-08T00:00:00Z")), props);
        assertEquals("READY", awaitTask(token, task.path("id").asText()).path("status").asText());
    }
}
