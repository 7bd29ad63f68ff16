/*
 * Checks task cancellation through the REST API, using helpers from MlApiTestBase. A model built
 * on a week of temperature data is canceled at once and must still be CANCELED after its work has
 * had time to finish. A second model, awaited to READY, keeps that status when cancel is called on
 * it. A random unknown task id gets a non-2xx answer.
 */
package org.evriren.trendz.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import org.evriren.trendz.ml.MlApiTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class TaskApiTest extends MlApiTestBase {

    @Test
    void runningTaskIsCanceledAndStaysSoAFinishedOneStaysReady() throws Exception {
        String token = tenantToken();
        JsonNode thermometer = thermometerEntity(token);
        JsonNode running = createModel(token, "test canceled model",
                temperatureDataset(thermometer, UUID.randomUUID(), ts("2024-03-01T00:00:00Z"), ts("2024-03-08T00:00:00Z")), slidingWindowProperties());
        String taskId = running.path("id").asText();

        // The cancel route answers true for a task that is still running.
        assertEquals(Boolean.TRUE, call(HttpMethod.GET, "/apiTrendz/task/cancel/" + taskId, token, null, Boolean.class).getBody());
        assertEquals("CANCELED", call(HttpMethod.GET, "/apiTrendz/task/" + taskId, token, null, JsonNode.class).getBody().path("status").asText());
        // the work, left to run out, does not overwrite the end state
        Thread.sleep(8000);
        assertEquals("CANCELED", call(HttpMethod.GET, "/apiTrendz/task/" + taskId, token, null, JsonNode.class).getBody().path("status").asText());

        JsonNode done = createModel(token, "test finished model",
                temperatureDataset(thermometer, UUID.randomUUID(), ts("2024-03-01T00:00:00Z"), ts("2024-03-08T00:00:00Z")), slidingWindowProperties());
        done = awaitTask(token, done.path("id").asText());
        assertEquals("READY", done.path("status").asText());
        // The cancel result is ignored here; only the status that follows is checked.
        call(HttpMethod.GET, "/apiTrendz/task/cancel/" + done.path("id").asText(), token, null, Boolean.class);
        assertEquals("READY", call(HttpMethod.GET, "/apiTrendz/task/" + done.path("id").asText(), token, null, JsonNode.class).getBody().path("status").asText());

        assertFalse(call(HttpMethod.GET, "/apiTrendz/task/" + UUID.randomUUID(), token, null, String.class).getStatusCode().is2xxSuccessful());
    }
}
