/*
 * Starts a cluster build with an empty JSON body and polls it until it reports finished. It then
 * checks that cancelling an already finished task answers true but leaves canceled false, and that
 * an unknown task id gets a response outside the 2xx range.
 */
package org.evriren.trendz.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import org.evriren.trendz.ApiTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class ClusterApiTest extends ApiTestBase {

    @Test
    void clusterTaskRunsToItsEndAndCancelLeavesAFinishedTaskAlone() throws Exception {
        String token = tenantToken();
        JsonNode task = call(HttpMethod.POST, "/apiTrendz/cluster/build", token, "{}", JsonNode.class).getBody();
        String taskId = task.path("id").asText();
        // At most 50 polls 100 ms apart, about 5 s; it stops as soon as finished is true, and if
        // time runs out the assertion below fails.
        for (int i = 0; i < 50 && !task.path("finished").asBoolean(); i++) {
            Thread.sleep(100);
            task = call(HttpMethod.GET, "/apiTrendz/cluster/get/" + taskId, token, null, JsonNode.class).getBody();
        }
        assertTrue(task.path("finished").asBoolean());
        assertFalse(task.path("canceled").asBoolean());

        assertEquals(Boolean.TRUE, call(HttpMethod.GET, "/apiTrendz/cluster/cancel/" + taskId, token, null, Boolean.class).getBody());
        assertFalse(call(HttpMethod.GET, "/apiTrendz/cluster/get/" + taskId, token, null, JsonNode.class).getBody().path("canceled").asBoolean());
        // The body is read as a String, so an error response does not have to parse as a task.
        assertFalse(call(HttpMethod.GET, "/apiTrendz/cluster/get/" + UUID.randomUUID(), token, null, String.class).getStatusCode().is2xxSuccessful());
    }
}
