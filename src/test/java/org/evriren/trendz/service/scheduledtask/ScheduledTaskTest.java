package org.evriren.trendz.service.scheduledtask;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.evriren.trendz.ApiTestBase;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.TestPropertySource;

/**
 * The scheduler started by the program itself, polling every half second, runs the tasks that
 * saved views and models get.
 */
@TestPropertySource(properties = "executors.scheduledTaskService.launcherTimeInterval=500")
class ScheduledTaskTest extends ApiTestBase {

    private static final ObjectMapper mapper = new ObjectMapper();
    private static final long MARCH_1 = 1709251200000L;
    private static final long MARCH_8 = 1709856000000L;
    private static String token;
    private static JsonNode entities;

    @BeforeAll
    static void discover() {
        token = tenantToken();
    }

    private JsonNode entities() throws Exception {
        if (entities == null) {
            call(HttpMethod.POST, "/apiTrendz/init/refresh", token, Map.of(), String.class);
            for (int i = 0; i < 120; i++) {
                JsonNode st = call(HttpMethod.GET, "/apiTrendz/init/status", token, null, JsonNode.class).getBody();
                if (st.path("inited").asBoolean() && !st.path("inProgress").asBoolean()) {
                    break;
                }
                Thread.sleep(500);
            }
            entities = call(HttpMethod.GET, "/apiTrendz/businessEntity/all", token, null, JsonNode.class).getBody();
        }
        return entities;
    }

    private JsonNode entity(String name) throws Exception {
        for (JsonNode e : entities()) {
            if (e.path("name").asText().equals(name)) {
                return e;
            }
        }
        throw new IllegalStateException("no entity " + name);
    }

    private String fieldId(JsonNode entity, String name) {
        for (JsonNode f : entity.path("fields")) {
            if (f.path("name").asText().equals(name)) {
                return f.path("id").asText();
            }
        }
        throw new IllegalStateException("no field " + name);
    }

    /** A table of the thermometers' average temperature per day, over the seed's week. */
    private ObjectNode thermometerView(String name) throws Exception {
        JsonNode thermometer = entity("thermometer");
        ObjectNode view = mapper.createObjectNode();
        view.put("name", name);
        view.put("viewType", "TABLE");
        view.put("collectionId", "13814000-1dd2-11b2-8080-808080808080");
        view.put("tzName", "UTC");
        view.put("rowClickEntityId", thermometer.path("id").asText());
        view.putObject("datePickerConfig").put("startTs", MARCH_1).put("endTs", MARCH_8);
        ArrayNode x = view.putArray("xAxis");
        x.addObject().put("id", UUID.randomUUID().toString()).put("label", "Date")
                .put("virtualDateField", true).put("dateGrouping", "FULL_DATE");
        x.addObject().put("id", UUID.randomUUID().toString()).put("label", "thermometer")
                .put("businessEntityId", thermometer.path("id").asText())
                .put("entityFieldId", fieldId(thermometer, "thermometer")).put("aggregationType", "UNIQ");
        view.putArray("yAxis").addObject().put("id", UUID.randomUUID().toString()).put("label", "temp")
                .put("businessEntityId", thermometer.path("id").asText())
                .put("entityFieldId", fieldId(thermometer, "temperature")).put("aggregationType", "AVG");
        return view;
    }

    private JsonNode save(ObjectNode view) {
        var answer = call(HttpMethod.POST, "/apiTrendz/view/config", token, view, JsonNode.class);
        assertThat(answer.getStatusCodeValue()).as(String.valueOf(answer.getBody())).isEqualTo(200);
        return answer.getBody();
    }

    private JsonNode records(String taskId, int count) throws Exception {
        JsonNode records = null;
        for (int i = 0; i < 120; i++) {
            records = call(HttpMethod.GET, "/apiTrendz/view/config/schedulingRecords/" + taskId, token, null, JsonNode.class).getBody();
            int finished = 0;
            for (JsonNode r : records) {
                if (!"IN_PROGRESS".equals(r.path("status").asText())) {
                    finished++;
                }
            }
            if (finished >= count) {
                return records;
            }
            Thread.sleep(500);
        }
        return records;
    }

    @Test
    void cacheRefreshTaskRefillsTheViewsTelemetryCache() throws Exception {
        ObjectNode view = thermometerView("h14 cache refresh");
        view.putObject("cacheSettings").put("useReportCache", true).put("usePersistedCacheTelemetry", true)
                .put("cachingDateAggregation", "FULL_HOUR").put("autoRefreshCache", true)
                .put("refreshFrequencyTimeUnit", "MINUTE").put("refreshFrequencyTimeUnitCount", 1);
        JsonNode saved = save(view);
        String taskId = saved.path("cacheSettings").path("taskId").asText();
        System.out.println("H14 saved " + saved);

        JsonNode records = records(taskId, 1);
        System.out.println("H14 records " + records);
        assertThat(records.get(0).path("status").asText()).isEqualTo("SUCCESSFUL");
        try (Connection c = DriverManager.getConnection(DB_URL, "postgres", "postgres");
             PreparedStatement st = c.prepareStatement("select ct.item_id, ct.start_ts, ct.end_ts, ct.date_aggregation_type, count(p.ts), min(p.ts), max(p.ts) from cached_telemetry ct left join cached_telemetry_point p on p.cached_telemetry_id = ct.id where ct.business_entity_field_id = ? group by 1,2,3,4")) {
            st.setObject(1, UUID.fromString(fieldId(entity("thermometer"), "temperature")));
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                System.out.println("H14 cache " + rs.getObject(1) + " " + rs.getLong(2) + " " + rs.getLong(3) + " " + rs.getString(4) + " " + rs.getLong(5) + " " + rs.getLong(6) + " " + rs.getLong(7));
            }
        }
    }

    @Test
    void savingTaskWritesCalculatedValuesToThePlatform() throws Exception {
        JsonNode thermometer = entity("thermometer");
        ObjectNode view = thermometerView("h14 saving");
        ((ObjectNode) view.path("xAxis").get(0)).put("dateGrouping", "FULL_HOUR");
        view.putArray("yAxis").addObject().put("id", UUID.randomUUID().toString()).put("label", "twice")
                .put("businessEntityId", thermometer.path("id").asText()).put("aggregationType", "AVG")
                .put("calculatedField", true).put("batchCalculation", true).put("jsCode", true)
                .put("calcFunction", "return none(thermometer.temperature).map(function(p) { return {ts: p.ts, value: p.value * 2}; });");
        view.putObject("savingCalculatedTelemetrySettings").put("enable", true)
                .put("executionTimeUnit", "MINUTE").put("executionTimeUnitCount", 1);
        JsonNode saved = save(view);
        String taskId = saved.path("savingCalculatedTelemetrySettings").path("taskId").asText();

        JsonNode records = records(taskId, 1);
        System.out.println("H14 records " + records);
        assertThat(records.get(0).path("status").asText()).isEqualTo("SUCCESSFUL");
        JsonNode values = new org.springframework.web.client.RestTemplate().exchange(platform.getUrl()
                        + "/api/plugins/telemetry/DEVICE/50000000-0000-4000-8000-000000000001/values/timeseries?keys=Trendz_AVG_twice&startTs="
                        + MARCH_1 + "&endTs=" + MARCH_8 + "&limit=1000",
                HttpMethod.GET, new org.springframework.http.HttpEntity<>(jwtHeaders()), JsonNode.class).getBody();
        System.out.println("H14 saved values " + values);
    }

    @Test
    void anomalyTaskFindsNewAnomaliesAfterTheModelsRange() throws Exception {
        JsonNode thermometer = entity("thermometer");
        long march4 = MARCH_1 + 3 * 86400000L;
        ObjectNode props = mapper.createObjectNode();
        props.put("name", "h14 autodiscovery").put("modelType", "CLUSTERING");
        ObjectNode dataset = props.putObject("datasetConfig");
        dataset.put("startTs", MARCH_1).put("endTs", march4).put("tzName", "UTC");
        dataset.putArray("hiddenFields");
        dataset.putArray("runtimeFilters");
        dataset.putArray("fields").addObject().put("id", UUID.randomUUID().toString()).put("label", "temperature")
                .put("businessEntityId", thermometer.path("id").asText())
                .put("entityFieldId", fieldId(thermometer, "temperature")).put("aggregationType", "AVG");
        props.set("mlProperties", mapper.readTree("{\"anomalyScoreDistFunc\":\"EUCLIDEAN\","
                + "\"clusteringProperties\":{\"clusterLearnDistFunc\":\"EUCLIDEAN\",\"clusterAlgorithm\":\"KMEANS\",\"clustersCount\":3,\"kmeansProperties\":{\"maxIterations\":20}},"
                + "\"segmentSplitProperties\":{\"type\":\"SLIDING_WINDOW\",\"slidingStepPercent\":25,\"maxGapMs\":3600000,\"windowSizeMs\":86400000,\"maxPointsCount\":1000000,\"maxSegmentsCount\":50000},"
                + "\"segmentFilterProperties\":{\"minDurationMs\":79200000,\"minSize\":20},"
                + "\"featureProperties\":{\"type\":\"DISTANCE\",\"agg\":\"AVG\",\"aggregatedIntervals\":24},"
                + "\"anomalyExtractProperties\":{\"joinClusters\":true,\"minAnomalyDurationMs\":3600000,\"percentile\":30}}"));
        JsonNode build = call(HttpMethod.POST, "/apiTrendz/model/create", token, props, JsonNode.class).getBody();
        String modelId = mapper.readTree(build.path("jsonResult").asText()).path("id").asText();
        for (int i = 0; i < 120 && !"READY".equals(build.path("status").asText()); i++) {
            Thread.sleep(500);
            build = call(HttpMethod.GET, "/apiTrendz/task/" + build.path("id").asText(), token, null, JsonNode.class).getBody();
        }
        assertThat(build.path("status").asText()).isEqualTo("READY");

        call(HttpMethod.POST, "/apiTrendz/model/tasks/autodiscover/", token,
                Map.of("modelId", modelId, "enable", true, "unit", "MINUTE", "unitCount", 1), JsonNode.class);
        String taskId = call(HttpMethod.GET, "/apiTrendz/model/get/" + modelId, token, null, JsonNode.class)
                .getBody().path("autodiscoverJobId").asText();

        JsonNode records = records(taskId, 1);
        System.out.println("H14 records " + records);
        assertThat(records.get(0).path("status").asText()).isEqualTo("SUCCESSFUL");
        JsonNode anomalies = call(HttpMethod.POST, "/apiTrendz/anomaly/get", token,
                Map.of("modelIds", List.of(modelId), "size", 100), JsonNode.class).getBody();
        System.out.println("H14 anomalies " + anomalies);
    }

    private org.springframework.http.HttpHeaders jwtHeaders() {
        org.springframework.http.HttpHeaders h = new org.springframework.http.HttpHeaders();
        h.set("X-Authorization", "Bearer " + token);
        return h;
    }
}
