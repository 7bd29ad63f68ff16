/*
 * Tests the scheduled tasks that saving a view or enabling model autodiscovery creates.
 * thermometerView builds an hourly table of thermometer temperatures, and refreshEveryMinute adds
 * a per-minute cache refresh. save stores the view and returns it with its task ids, and
 * finishedRecords polls a task's history until a run is done. Each test then checks what the run
 * produced: cached points in the database, telemetry on the platform, or anomalies found. The
 * token and the list of business entities are static and shared by every test in the class.
 */
package org.evriren.trendz.service.scheduledtask;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.evriren.trendz.ApiTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestPropertySource;
import org.springframework.web.client.RestTemplate;

/**
 * The scheduler that the program starts itself, switched on here alone and polling every half
 * second, runs the tasks that saved views and models get; a new task is due at once, then every
 * minute. The context is closed afterwards, so its fast scheduler does not run other classes' tasks.
 */
@DirtiesContext
@TestPropertySource(properties = {"scheduled-service.enable=true", "executors.scheduledTaskService.launcherTimeInterval=500"})
class ScheduledTaskTest extends ApiTestBase {

    // A plain mapper, used only to build request bodies and parse the model id.
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final long DAY = 86400000L;
    private static final long MARCH_1 = 1709251200000L;
    // MARCH_4 is three days after MARCH_1, and MARCH_8 seven days after it, so MARCH_1 to MARCH_8
    // spans 7 * 24 = 168 hours.
    private static final long MARCH_4 = MARCH_1 + 3 * DAY;
    private static final long MARCH_8 = MARCH_1 + 7 * DAY;
    /** 2024-03-04T12:00Z, the seed's temperature outlier (48.5) of Thermometer A-1. */
    private static final long OUTLIER = MARCH_4 + DAY / 2;
    private static final String THERMOMETER_A1 = "50000000-0000-4000-8000-000000000001";

    // Obtained once, when the class loads, and reused by every test.
    private static final String token = tenantToken();
    // Loaded lazily by the first entity call, then kept for the rest of the class.
    private static JsonNode entities;

    // On the first call, starts an init refresh and polls its status up to 120 times, 500 ms
    // apart, about 60 s in all. It then loads all business entities, even if the wait timed out,
    // and throws when no entity has the given name.
    private JsonNode entity(String name) throws Exception {
        if (entities == null) {
            call(HttpMethod.POST, "/apiTrendz/init/refresh", token, Map.of(), String.class);
            for (int i = 0; i < 120; i++) {
                JsonNode status = call(HttpMethod.GET, "/apiTrendz/init/status", token, null, JsonNode.class).getBody();
                if (status.path("inited").asBoolean() && !status.path("inProgress").asBoolean()) {
                    break;
                }
                Thread.sleep(500);
            }
            entities = call(HttpMethod.GET, "/apiTrendz/businessEntity/all", token, null, JsonNode.class).getBody();
        }
        for (JsonNode e : entities) {
            if (e.path("name").asText().equals(name)) {
                return e;
            }
        }
        throw new IllegalStateException("no business entity " + name);
    }

    // Looks up a field id by name in the entity's fields and throws when it is absent.
    private static String fieldId(JsonNode entity, String name) {
        for (JsonNode f : entity.path("fields")) {
            if (f.path("name").asText().equals(name)) {
                return f.path("id").asText();
            }
        }
        throw new IllegalStateException("no field " + name);
    }

    /** A table of each thermometer's average temperature per hour over the seed's week. */
    private ObjectNode thermometerView(String name) throws Exception {
        JsonNode thermometer = entity("thermometer");
        String entityId = thermometer.path("id").asText();
        ObjectNode view = mapper.createObjectNode();
        view.put("name", name).put("viewType", "TABLE").put("tzName", "UTC").put("rowClickEntityId", entityId)
                .put("collectionId", "13814000-1dd2-11b2-8080-808080808080");
        view.putObject("datePickerConfig").put("startTs", MARCH_1).put("endTs", MARCH_8);
        ArrayNode x = view.putArray("xAxis");
        // A virtual date field grouped by FULL_HOUR, combined with the UNIQ thermometer column
        // below, gives one row per thermometer per hour.
        x.addObject().put("id", UUID.randomUUID().toString()).put("label", "Date")
                .put("virtualDateField", true).put("dateGrouping", "FULL_HOUR");
        x.addObject().put("id", UUID.randomUUID().toString()).put("label", "thermometer").put("businessEntityId", entityId)
                .put("entityFieldId", fieldId(thermometer, "thermometer")).put("aggregationType", "UNIQ");
        view.putArray("yAxis").addObject().put("id", UUID.randomUUID().toString()).put("label", "temp").put("businessEntityId", entityId)
                .put("entityFieldId", fieldId(thermometer, "temperature")).put("aggregationType", "AVG");
        return view;
    }

    // The time zone is set here because the failing test passes a zone that does not exist.
    // Auto-refresh every minute is what makes the saved view get a cache task.
    private static void refreshEveryMinute(ObjectNode view, String timeZone) {
        view.put("tzName", timeZone);
        view.putObject("cacheSettings").put("useReportCache", true).put("usePersistedCacheTelemetry", true)
                .put("cachingDateAggregation", "FULL_HOUR").put("autoRefreshCache", true)
                .put("refreshFrequencyTimeUnit", "MINUTE").put("refreshFrequencyTimeUnitCount", 1);
    }

    // Asserts a 200 status and returns the stored view, whose settings now carry the generated
    // task ids.
    private JsonNode save(ObjectNode view) {
        var answer = call(HttpMethod.POST, "/apiTrendz/view/config", token, view, JsonNode.class);
        assertThat(answer.getStatusCodeValue()).as(String.valueOf(answer.getBody())).isEqualTo(200);
        return answer.getBody();
    }

    /** Deleting the view also deletes its scheduled tasks, so they stop running. */
    private void delete(JsonNode view) {
        // The response is ignored, so cleanup does not fail the test.
        call(HttpMethod.DELETE, "/apiTrendz/view/config/delete/" + view.path("id").asText(), token, null, String.class);
    }

    /** The task's history once a run has finished (60 s at most). */
    private JsonNode finishedRecords(String taskId) throws Exception {
        JsonNode records = null;
        for (int i = 0; i < 120; i++) {
            records = call(HttpMethod.GET, "/apiTrendz/view/config/schedulingRecords/" + taskId, token, null, JsonNode.class).getBody();
            if (records.size() > 0 && !"IN_PROGRESS".equals(records.get(0).path("status").asText())) {
                return records;
            }
            Thread.sleep(500);
        }
        return records;
    }

    @Test
    void cacheRefreshTaskRefillsTheViewsTelemetryCache() throws Exception {
        ObjectNode view = thermometerView("test cache refresh");
        refreshEveryMinute(view, "UTC");
        JsonNode saved = save(view);
        // Saving filled in the task id of the cache refresh task.
        String taskId = saved.path("cacheSettings").path("taskId").asText();

        JsonNode record = finishedRecords(taskId).get(0);
        assertThat(record.path("status").asText()).isEqualTo("SUCCESSFUL");

        // hourly cache of the three thermometers' temperature, written by this run: 7 days * 24 points each
        List<String> cached = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(DB_URL, "postgres", "postgres");
             PreparedStatement st = c.prepareStatement("select ct.item_id, count(p.ts) from cached_telemetry ct"
                     + " join cached_telemetry_point p on p.cached_telemetry_id = ct.id"
                     + " where ct.business_entity_field_id = ? and ct.date_aggregation_type = 'FULL_HOUR'"
                     + " and ct.upload_time >= ? group by ct.item_id order by ct.item_id")) {
            st.setObject(1, UUID.fromString(fieldId(entity("thermometer"), "temperature")));
            // upload_time on or after the record's timestamp limits the count to cache written by
            // this run.
            st.setLong(2, record.path("recordTimestamp").asLong());
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                cached.add(rs.getString(1) + "=" + rs.getLong(2));
            }
        }
        // Rows are ordered by item id; 168 = 7 days * 24 hourly points for each thermometer.
        assertThat(cached).containsExactly(THERMOMETER_A1 + "=168",
                "50000000-0000-4000-8000-000000000002=168", "50000000-0000-4000-8000-000000000003=168");
        delete(saved);
    }

    @Test
    void failingRunLeavesAFailedRecordAndWaitsForItsNextTurn() throws Exception {
        ObjectNode view = thermometerView("test failing refresh");
        // An unknown zone id makes the run itself fail while the save still succeeds.
        refreshEveryMinute(view, "Mars/Olympus");
        JsonNode saved = save(view);
        String taskId = saved.path("cacheSettings").path("taskId").asText();

        JsonNode records = finishedRecords(taskId);
        assertThat(records.get(0).path("status").asText()).isEqualTo("FAILED");
        assertThat(records.get(0).path("failureReason").asText()).startsWith("Unknown time-zone ID: Mars/Olympus");

        // Within 3 s the 500 ms poller runs several times, so a single record shows the failed
        // task was not retried at once but waits for its next minute.
        Thread.sleep(3000);
        JsonNode later = call(HttpMethod.GET, "/apiTrendz/view/config/schedulingRecords/" + taskId, token, null, JsonNode.class).getBody();
        assertThat(later).hasSize(1);
        delete(saved);
    }

    @Test
    void customerCanNotSaveAViewThatNeedsAScheduledTask() throws Exception {
        ObjectNode view = thermometerView("test customer refresh");
        refreshEveryMinute(view, "UTC");
        String customer = customerToken();

        // refused by ScheduledTaskService.createTask; the view saved before it is rolled back
        assertThat(call(HttpMethod.POST, "/apiTrendz/view/config", customer, view, String.class).getStatusCodeValue()).isEqualTo(500);
        // Searching by the name prefix finds nothing, so no view was left stored.
        assertThat(call(HttpMethod.GET, "/apiTrendz/view/config/filter/test customer", customer, null, JsonNode.class).getBody()).isEmpty();
    }

    @Test
    void savingTaskWritesCalculatedValuesToThePlatform() throws Exception {
        JsonNode thermometer = entity("thermometer");
        ObjectNode view = thermometerView("test saving");
        // A batch JavaScript calculated field that doubles each temperature point.
        view.putArray("yAxis").addObject().put("id", UUID.randomUUID().toString()).put("label", "test twice")
                .put("businessEntityId", thermometer.path("id").asText()).put("aggregationType", "AVG")
                .put("calculatedField", true).put("batchCalculation", true).put("jsCode", true)
                .put("calcFunction", "return none(thermometer.temperature).map(function(p) { return {ts: p.ts, value: p.value * 2}; });");
        // Turning on saving every minute makes the save create a calculated telemetry task.
        view.putObject("savingCalculatedTelemetrySettings").put("enable", true)
                .put("executionTimeUnit", "MINUTE").put("executionTimeUnitCount", 1);
        JsonNode savedView = save(view);
        String taskId = savedView.path("savingCalculatedTelemetrySettings").path("taskId").asText();

        assertThat(finishedRecords(taskId).get(0).path("status").asText()).isEqualTo("SUCCESSFUL");
        // Reads straight from the platform's telemetry API, sending the same token in the
        // X-Authorization header.
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Authorization", "Bearer " + token);
        JsonNode saved = new RestTemplate().exchange(platform.getUrl() + "/api/plugins/telemetry/DEVICE/" + THERMOMETER_A1
                        + "/values/timeseries?keys=Trendz_AVG_test twice&limit=1000&startTs=" + MARCH_1 + "&endTs=" + MARCH_8,
                HttpMethod.GET, new HttpEntity<>(headers), JsonNode.class).getBody().path("Trendz_AVG_test twice");
        // one value an hour, twice the hour's temperature: 2 * 48.5 at the outlier
        assertThat(saved).hasSize(168);
        assertThat(saved).filteredOn(point -> point.path("ts").asLong() == OUTLIER)
                .extracting(point -> point.path("value").asDouble()).containsExactly(97.0);
        delete(savedView);
    }

    @Test
    void anomalyTaskFindsNewAnomaliesAfterTheModelsRange() throws Exception {
        JsonNode thermometer = entity("thermometer");
        ObjectNode props = mapper.createObjectNode();
        // A clustering model trained only on the first three days, MARCH_1 to MARCH_4.
        props.put("name", "test autodiscovery").put("modelType", "CLUSTERING");
        ObjectNode dataset = props.putObject("datasetConfig");
        dataset.put("startTs", MARCH_1).put("endTs", MARCH_4).put("tzName", "UTC");
        dataset.putArray("hiddenFields");
        dataset.putArray("runtimeFilters");
        dataset.putArray("fields").addObject().put("id", UUID.randomUUID().toString()).put("label", "temperature")
                .put("businessEntityId", thermometer.path("id").asText())
                .put("entityFieldId", fieldId(thermometer, "temperature")).put("aggregationType", "AVG");
        // day-long windows sliding by 6 hours; the top 30 % of scores count
        props.set("mlProperties", mapper.readTree("{\"anomalyScoreDistFunc\":\"EUCLIDEAN\","
                + "\"clusteringProperties\":{\"clusterLearnDistFunc\":\"EUCLIDEAN\",\"clusterAlgorithm\":\"KMEANS\",\"clustersCount\":3,\"kmeansProperties\":{\"maxIterations\":20}},"
                + "\"segmentSplitProperties\":{\"type\":\"SLIDING_WINDOW\",\"slidingStepPercent\":25,\"maxGapMs\":3600000,\"windowSizeMs\":86400000,\"maxPointsCount\":1000000,\"maxSegmentsCount\":50000},"
                + "\"segmentFilterProperties\":{\"minDurationMs\":79200000,\"minSize\":20},"
                + "\"featureProperties\":{\"type\":\"DISTANCE\",\"agg\":\"AVG\",\"aggregatedIntervals\":24},"
                + "\"anomalyExtractProperties\":{\"joinClusters\":true,\"minAnomalyDurationMs\":3600000,\"percentile\":30}}"));
        // Model creation returns a task, and the model's id is inside its jsonResult string, which
        // is parsed a second time.
        JsonNode build = call(HttpMethod.POST, "/apiTrendz/model/create", token, props, JsonNode.class).getBody();
        String modelId = mapper.readTree(build.path("jsonResult").asText()).path("id").asText();
        // Polls the build task up to 120 times, 500 ms apart, until it reports READY.
        for (int i = 0; i < 120 && !"READY".equals(build.path("status").asText()); i++) {
            Thread.sleep(500);
            build = call(HttpMethod.GET, "/apiTrendz/task/" + build.path("id").asText(), token, null, JsonNode.class).getBody();
        }
        assertThat(build.path("status").asText()).isEqualTo("READY");

        // Turns on autodiscovery every minute; the id of the created task is then read back from
        // the model.
        call(HttpMethod.POST, "/apiTrendz/model/tasks/autodiscover/", token,
                Map.of("modelId", modelId, "enable", true, "unit", "MINUTE", "unitCount", 1), JsonNode.class);
        String taskId = call(HttpMethod.GET, "/apiTrendz/model/get/" + modelId, token, null, JsonNode.class)
                .getBody().path("autodiscoverJobId").asText();

        assertThat(finishedRecords(taskId).get(0).path("status").asText()).isEqualTo("SUCCESSFUL");
        List<String> discoveryTasks = new ArrayList<>();
        call(HttpMethod.GET, "/apiTrendz/model/tasks/" + modelId, token, null, JsonNode.class).getBody()
                .forEach(task -> discoveryTasks.add(task.path("id").asText()));
        // Enabling autodiscovery leaves exactly one discovery task for the model.
        assertThat(discoveryTasks).hasSize(1);
        JsonNode found = call(HttpMethod.POST, "/apiTrendz/anomaly/get", token,
                Map.of("taskIds", discoveryTasks, "size", 100), JsonNode.class).getBody();
        // Every anomaly found starts at or after MARCH_4, outside the range the model learned
        // from.
        assertThat(found).isNotEmpty().allMatch(a -> a.path("startTs").asLong() >= MARCH_4);
        // For A-1, some anomaly must start no later than a day after the outlier and end at or
        // after it.
        assertThat(found).anyMatch(a -> THERMOMETER_A1.equals(a.path("itemId").asText())
                && a.path("startTs").asLong() - DAY <= OUTLIER && OUTLIER <= a.path("endTs").asLong());
        // Deleting the model also removes its autodiscovery task, so it stops running.
        call(HttpMethod.DELETE, "/apiTrendz/model/delete/" + modelId, token, null, String.class);
    }
}
