/*
 * Runs report builds end to end through the HTTP API and checks their output against telemetry
 * read directly from the platform. Each test gets a tenant token and finds the thermometer entity,
 * running discovery if it is not there yet. It then builds view JSON with the support helpers,
 * posts it as a task and polls the task until it is finished or canceled. Daily AVG temperature
 * and MAX humidity are recomputed from raw points and compared per device and day. The other tests
 * cover cancelling, the report cache and the persisted telemetry cache, which is also probed with
 * plain JDBC.
 */
package org.evriren.trendz.service.view;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.evriren.trendz.dao.cache.CachedTelemetryPointNativeRepository;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** The report build over HTTP: daily aggregates per device checked against the platform's raw telemetry. */
class ViewBuildTest extends ViewTestSupport {

    /**
     * Report rows are matched by these names and raw telemetry is fetched by these ids; three
     * devices over the seven days of the range give the 21 rows asserted below.
     */
    static final Map<String, String> THERMOMETERS = Map.of(
            "Thermometer A-1", "50000000-0000-4000-8000-000000000001",
            "Thermometer A-2", "50000000-0000-4000-8000-000000000002",
            "Thermometer B-1", "50000000-0000-4000-8000-000000000003");

    @Autowired
    private CachedTelemetryPointNativeRepository pointRepository;

    @Test
    void buildsDailyAggregatesPerDevice() throws Exception {
        String token = tenantToken();
        JsonNode thermo = findEntity(entities(token), "thermometer");
        ObjectNode date = dateField("FULL_DATE");
        ObjectNode name = field(thermo, "thermometer", "UNIQ");
        ObjectNode temperature = field(thermo, "temperature", "AVG");
        ObjectNode humidity = field(thermo, "humidity", "MAX");

        // run returns on cancel as well as on finish, so the finished flag is checked here, with
        // cancelReason in the failure message.
        JsonNode task = run(token, view("test daily", List.of(date, name), List.of(temperature, humidity)));

        assertThat(task.get("finished").asBoolean()).as("task %s", task.get("cancelReason")).isTrue();
        assertDailyAggregates(token, task, date, name, temperature, humidity);
    }

    @Test
    void cancelStopsTheBuild() throws Exception {
        String token = tenantToken();
        JsonNode thermo = findEntity(entities(token), "thermometer");
        ObjectNode view = view("test cancel", List.of(dateField("FULL_HOUR"), field(thermo, "thermometer", "UNIQ")),
                List.of(field(thermo, "temperature", "AVG", "ARIMA"), field(thermo, "humidity", "AVG", "ARIMA")));

        // The run endpoint is called directly instead of through run, which would wait for
        // completion, so the cancel goes out while the task is still running; finished must stay
        // false, so the test relies on the cancel landing before the build ends.
        JsonNode started = call(HttpMethod.POST, "/apiTrendz/view/runtime/run", token, view, JsonNode.class).getBody();
        String taskId = started.get("id").asText();
        assertThat(call(HttpMethod.GET, "/apiTrendz/view/runtime/cancel/" + taskId, token, null, Boolean.class).getBody()).isTrue();

        // waitTask also returns on the canceled flag, so it does not time out here.
        JsonNode task = waitTask(token, taskId);
        assertThat(task.get("canceled").asBoolean()).isTrue();
        assertThat(task.get("finished").asBoolean()).isFalse();
        assertThat(task.get("cancelReason").asText()).isEqualTo("user cancel");
    }

    @Test
    void reportCacheAnswersTheSameViewWithoutThePlatform() throws Exception {
        String token = tenantToken();
        JsonNode thermo = findEntity(entities(token), "thermometer");
        ObjectNode date = dateField("FULL_DATE");
        ObjectNode name = field(thermo, "thermometer", "UNIQ");
        ObjectNode temperature = field(thermo, "temperature", "MIN");
        ObjectNode view = view("test report cache", List.of(date, name), List.of(temperature));
        ((ObjectNode) view.get("cacheSettings")).put("useReportCache", true);

        JsonNode first = run(token, view);
        JsonNode second = run(token, view);

        // Only the first run may have gone to the platform, which shows as a TB_REST_REQUEST entry
        // in its request measurement; the second has none and must still give an equal result.
        assertThat(first.get("requestMeasurement").has("TB_REST_REQUEST")).isTrue();
        assertThat(second.get("finished").asBoolean()).isTrue();
        assertThat(second.get("requestMeasurement").has("TB_REST_REQUEST")).isFalse();
        assertThat(second.get("result")).isEqualTo(first.get("result"));
    }

    @Test
    void persistedTelemetryCacheKeepsTheDailyAggregates() throws Exception {
        String token = tenantToken();
        JsonNode thermo = findEntity(entities(token), "thermometer");
        ObjectNode date = dateField("FULL_DATE");
        ObjectNode name = field(thermo, "thermometer", "UNIQ");
        ObjectNode temperature = field(thermo, "temperature", "AVG");
        ObjectNode humidity = field(thermo, "humidity", "MAX");
        ObjectNode view = view("test telemetry cache", List.of(date, name), List.of(temperature, humidity));
        ((ObjectNode) view.get("cacheSettings")).put("usePersistedCacheTelemetry", true);

        JsonNode first = run(token, view);
        assertDailyAggregates(token, first, date, name, temperature, humidity);

        // The first run must have written cached_telemetry rows for device A-1 and the temperature
        // entity field.
        try (Connection connection = DriverManager.getConnection(DB_URL, "postgres", "postgres");
             PreparedStatement statement = connection.prepareStatement(
                     "select count(*) from cached_telemetry where item_id = ? and business_entity_field_id = ?")) {
            statement.setObject(1, UUID.fromString(THERMOMETERS.get("Thermometer A-1")));
            statement.setObject(2, UUID.fromString(temperature.get("entityFieldId").asText()));
            try (ResultSet resultSet = statement.executeQuery()) {
                // count(*) always yields exactly one row, so the result of next() is not checked.
                resultSet.next();
                assertThat(resultSet.getLong(1)).isPositive();
            }
        }
        JsonNode second = run(token, view);
        assertDailyAggregates(token, second, date, name, temperature, humidity);

        // cached points of a string and of a boolean series read back with their own values
        UUID series = UUID.randomUUID();
        // A fresh random id keeps these two points apart from any series the runs wrote.
        try (Connection connection = DriverManager.getConnection(DB_URL, "postgres", "postgres");
             PreparedStatement insert = connection.prepareStatement(
                     "insert into cached_telemetry_point (ts, cached_telemetry_id, string_value, boolean_value) values (?, ?, ?, ?)")) {
            insert.setLong(1, 1);
            insert.setObject(2, series);
            insert.setString(3, "on");
            // setObject with Types.BOOLEAN tells the driver the column type of this null.
            insert.setObject(4, null, Types.BOOLEAN);
            insert.executeUpdate();
            // Prepared statement parameters keep their values between executions, so the series id
            // carries over and the string is cleared here to leave only the boolean in this row.
            insert.setLong(1, 2);
            insert.setString(3, null);
            insert.setBoolean(4, true);
            insert.executeUpdate();
        }
        // Each point must come back with the value of the column it filled: the string for ts 1
        // and the boolean for ts 2.
        assertThat(pointRepository.findAllByCachedTelemetryIds(Set.of(series)).stream().map(p -> p.toData().getValue()))
                .containsExactlyInAnyOrder("on", true);
    }

    /**
     * For each device and UTC day, the row must exist, its temperature cell must equal the mean of
     * that day's raw temperatures and its humidity cell the largest raw humidity, both within
     * 1e-9. Each device's temperature series must have points on all seven days.
     */
    private void assertDailyAggregates(String token, JsonNode task, JsonNode date, JsonNode name,
                                       JsonNode temperature, JsonNode humidity) {
        Map<String, JsonNode> rows = rowsByDeviceAndDay(task, name, date);
        // 21 is three devices times seven days; rows sharing a device and day overwrite one
        // another in the map, so duplicates would also pull the size below 21.
        assertThat(rows).hasSize(21);
        for (Map.Entry<String, String> device : THERMOMETERS.entrySet()) {
            TreeMap<String, List<Double>> temperatures = byDay(raw(token, device.getValue(), "temperature"));
            TreeMap<String, List<Double>> humidities = byDay(raw(token, device.getValue(), "humidity"));
            assertThat(temperatures).hasSize(7);
            for (String day : temperatures.keySet()) {
                JsonNode row = rows.get(device.getKey() + "|" + day);
                assertThat(row).as(device.getKey() + " " + day).isNotNull();
                double avg = temperatures.get(day).stream().mapToDouble(Double::doubleValue).average().orElseThrow();
                // humidities.get(day) assumes humidity has points on every day that temperature
                // has; orElseThrow cannot fire, since each day key comes from at least one point.
                double max = humidities.get(day).stream().mapToDouble(Double::doubleValue).max().orElseThrow();
                assertThat(cell(row, temperature).asDouble()).as(device.getKey() + " " + day).isCloseTo(avg, within(1e-9));
                assertThat(cell(row, humidity).asDouble()).as(device.getKey() + " " + day).isCloseTo(max, within(1e-9));
            }
        }
    }
}
