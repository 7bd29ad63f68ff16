/*
 * Builds reports with calculated, state and predicted fields, runtime filters and gap filling,
 * using the helpers inherited from ViewTestSupport. Each test describes its fields as JSON object
 * nodes, runs the view as a task, and keys the result rows by "device|day". Cells are compared
 * with values recomputed in the test from the raw temperature readings of one thermometer, A1.
 * scriptField builds the JSON for fields that carry a script.
 */
package org.evriren.trendz.service.view;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.evriren.trendz.tools.json.JsonUtils;
import org.junit.jupiter.api.Test;

/** Calculated, state and predicted fields, runtime filters and gap filling in a built report. */
class ViewFieldKindsTest extends ViewTestSupport {

    /**
     * Device id whose raw telemetry is read back; its rows are the ones keyed "Thermometer A-1|…".
     */
    static final String A1 = "50000000-0000-4000-8000-000000000001";

    @Test
    void calculatedFieldRunsItsScriptOnEachDailyValue() throws Exception {
        String token = tenantToken();
        JsonNode thermo = findEntity(entities(token), "thermometer");
        ObjectNode date = dateField("FULL_DATE");
        ObjectNode name = field(thermo, "thermometer", "UNIQ");
        ObjectNode temperature = field(thermo, "temperature", "AVG");
        // The script doubles each daily average, so every calc cell must be twice the temperature
        // cell of its row.
        ObjectNode calc = scriptField("double", "calculatedField", "calcFunction", "return avg(thermometer.temperature) * 2;");

        JsonNode task = run(token, view("test calc", List.of(date, name), List.of(temperature, calc)));

        assertThat(task.get("finished").asBoolean()).as("task %s", task.get("cancelReason")).isTrue();
        Map<String, JsonNode> rows = rowsByDeviceAndDay(task, name, date);
        // 21 rows: 3 thermometers times 7 days.
        assertThat(rows).hasSize(21);
        rows.values().forEach(row ->
                assertThat(cell(row, calc).asDouble()).isCloseTo(2 * cell(row, temperature).asDouble(), within(1e-9)));
    }

    @Test
    void stateFieldSumsTheDailyDurationOfItsCondition() throws Exception {
        String token = tenantToken();
        JsonNode thermo = findEntity(entities(token), "thermometer");
        ObjectNode date = dateField("FULL_DATE");
        ObjectNode name = field(thermo, "thermometer", "UNIQ");
        ObjectNode hot = scriptField("hot", "stateField", "stateCondition", "return none(thermometer.temperature) > 22;");
        // Overrides the defaults of scriptField: a state field sums durations, and its condition
        // is run as a JS script.
        hot.put("aggregationType", "DURATION");
        hot.put("jsCode", true);

        JsonNode task = run(token, view("test state", List.of(date, name), List.of(hot)));

        // a matching reading holds the state until the next reading; the last one for 1 ms
        List<double[]> points = raw(token, A1, "temperature");
        Map<String, Double> expected = new TreeMap<>();
        // Example: readings at 10:00 with 23 and 10:30 with 21 add 1 800 000 ms to that day, and a
        // matching last reading adds 1 ms. The day is the first 10 characters of the UTC ISO
        // instant, so a span crossing midnight counts fully to its start day.
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i)[1] > 22) {
                long ts = (long) points.get(i)[0];
                long next = i + 1 < points.size() ? (long) points.get(i + 1)[0] : ts + 1;
                expected.merge(Instant.ofEpochMilli(ts).toString().substring(0, 10), (double) (next - ts), Double::sum);
            }
        }
        Map<String, JsonNode> rows = rowsByDeviceAndDay(task, name, date);
        // Guards against an empty comparison if no reading exceeds 22.
        assertThat(expected).isNotEmpty();
        expected.forEach((day, duration) ->
                assertThat(cell(rows.get("Thermometer A-1|" + day), hot).asDouble()).as(day).isEqualTo(duration));
    }

    @Test
    void stateConditionOverReadingsOfDifferentTimesRuns() throws Exception {
        String token = tenantToken();
        JsonNode thermo = findEntity(entities(token), "thermometer");
        ObjectNode date = dateField("FULL_DATE");
        ObjectNode name = field(thermo, "thermometer", "UNIQ");
        // the firmware attribute is read at another time than the temperatures
        ObjectNode hot = scriptField("hot", "stateField", "stateCondition",
                "return none(thermometer.temperature) > 22 || latest(thermometer.firmware) == 'x';");
        // Same DURATION and JS settings as the previous test; only a positive duration is checked
        // below.
        hot.put("aggregationType", "DURATION");
        hot.put("jsCode", true);

        JsonNode task = run(token, view("test state", List.of(date, name), List.of(hot)));

        assertThat(task.get("finished").asBoolean()).as("task %s", task.get("cancelReason")).isTrue();
        assertThat(rowsByDeviceAndDay(task, name, date).values()).anyMatch(row -> cell(row, hot).asDouble() > 0);
    }

    @Test
    void statesSplitLeavesTheCachedTelemetryToTheNextFieldOfTheKey() throws Exception {
        String token = tenantToken();
        JsonNode thermo = findEntity(entities(token), "thermometer");
        ObjectNode date = dateField("FULL_DATE");
        ObjectNode name = field(thermo, "thermometer", "UNIQ");
        // a NONE state on the x axis of a line view splits by states; this one holds one reading,
        // as a NONE state field over a longer range cannot be aggregated
        ObjectNode reading = scriptField("reading", "stateField", "stateCondition", "return none(thermometer.temperature) > 0;");
        reading.put("aggregationType", "NONE");
        reading.put("jsCode", true);
        // A range of the single instant 2024-03-02T00:00Z, so the state holds exactly one reading.
        long ts = Instant.parse("2024-03-02T00:00:00Z").toEpochMilli();
        ObjectNode range = reading.putObject("localTimeRange");
        range.put("startTs", ts);
        range.put("endTs", ts);
        // the second field over temperature reads the telemetry the first one cached on the item
        ObjectNode max = field(thermo, "temperature", "MAX");
        ObjectNode avg = field(thermo, "temperature", "AVG");
        ObjectNode view = view("test states split", List.of(date, name, reading), List.of(max, avg));
        view.put("viewType", "LINE");

        JsonNode task = run(token, view);

        // The raw reading at exactly that instant; orElseThrow fails the test if the seed has none
        // there.
        double value = raw(token, A1, "temperature").stream().filter(p -> p[0] == ts).findFirst().orElseThrow()[1];
        // each state is moved to start on 2000-01-01
        JsonNode row = rowsByDeviceAndDay(task, name, date).get("Thermometer A-1|2000-01-01");
        // With one reading in the state, both MAX and AVG must equal it. This shows the second
        // field found the telemetry the first left cached.
        assertThat(cell(row, max).asDouble()).isEqualTo(value);
        assertThat(cell(row, avg).asDouble()).isEqualTo(value);
    }

    @Test
    void linearRegressionPredictsTheNextTwoDays() throws Exception {
        String token = tenantToken();
        JsonNode thermo = findEntity(entities(token), "thermometer");
        ObjectNode date = dateField("FULL_DATE");
        ObjectNode name = field(thermo, "thermometer", "UNIQ");
        // The prediction kind is passed exactly as spelled, "LINER_REGRESSION".
        ObjectNode temperature = field(thermo, "temperature", "AVG", "LINER_REGRESSION");

        JsonNode task = run(token, view("test prediction", List.of(date, name), List.of(temperature)));

        List<double[]> points = raw(token, A1, "temperature");
        // The regression is fitted on A1's raw points as (timestamp in ms, value).
        SimpleRegression regression = new SimpleRegression();
        points.forEach(p -> regression.addData(p[0], p[1]));
        long last = (long) points.get(points.size() - 1)[0];
        Map<String, JsonNode> rows = rowsByDeviceAndDay(task, name, date);
        assertThat(rows.keySet()).contains("Thermometer A-1|2024-03-08", "Thermometer A-1|2024-03-09")
                .doesNotContain("Thermometer A-1|2024-03-07");
        // Each predicted day is the mean of 24 hourly predictions after the last reading. Day 0
        // uses last+1 h to last+24 h, and day 1 uses last+25 h to last+48 h.
        for (int day = 0; day < 2; day++) {
            double sum = 0;
            for (int hour = 1; hour <= 24; hour++) {
                sum += regression.predict(last + (day * 24L + hour) * 3_600_000L);
            }
            assertThat(cell(rows.get("Thermometer A-1|2024-03-0" + (8 + day)), temperature).asDouble())
                    .isCloseTo(sum / 24, within(1e-6));
        }
    }

    @Test
    void runtimeFilterKeepsTheSelectedDevice() throws Exception {
        String token = tenantToken();
        JsonNode thermo = findEntity(entities(token), "thermometer");
        ObjectNode date = dateField("FULL_DATE");
        ObjectNode name = field(thermo, "thermometer", "UNIQ");
        // The field must allow runtime filtering for the filter below to refer to it by id.
        name.put("enableRuntimeFilter", true);
        ObjectNode view = view("test filter", List.of(date, name), List.of(field(thermo, "temperature", "AVG")));
        ObjectNode filter = view.putArray("runtimeFilters").addObject();
        filter.put("viewFieldId", name.get("id").asText());
        filter.put("condition", "ONE_OF");
        filter.putArray("options");
        // ONE_OF with a single selected name; options stay empty.
        filter.putArray("selection").add("Thermometer A-2");

        JsonNode task = run(token, view);

        Map<String, JsonNode> rows = rowsByDeviceAndDay(task, name, date);
        // 7 rows: one device times 7 days.
        assertThat(rows).hasSize(7);
        assertThat(rows.keySet()).allMatch(key -> key.startsWith("Thermometer A-2|"));
    }

    @Test
    void gapFillingPutsZeroOnDaysWithoutData() throws Exception {
        String token = tenantToken();
        JsonNode thermo = findEntity(entities(token), "thermometer");
        ObjectNode date = dateField("FULL_DATE");
        ObjectNode name = field(thermo, "thermometer", "UNIQ");
        ObjectNode temperature = field(thermo, "temperature", "AVG");
        ObjectNode gap = temperature.putObject("fillGapSettings");
        gap.put("enableFillGap", true);
        gap.put("timeUnit", "DAY");
        gap.put("fillGapStrategy", "ZERO");
        ObjectNode view = view("test gap", List.of(date, name), List.of(temperature));
        ((ObjectNode) view.get("datePickerConfig")).put("endTs", END + 2 * 86_400_000L);

        JsonNode task = run(token, view);

        Map<String, JsonNode> rows = rowsByDeviceAndDay(task, name, date);
        // 27 rows: 3 devices times 9 days, the 2 empty days included.
        assertThat(rows).hasSize(27);
        assertThat(cell(rows.get("Thermometer A-1|2024-03-08"), temperature).asDouble()).isZero();
        assertThat(cell(rows.get("Thermometer A-1|2024-03-09"), temperature).asDouble()).isZero();
        // Days with data keep their plain average, so gap filling must not change 2024-03-07.
        double avg = byDay(raw(token, A1, "temperature")).get("2024-03-07").stream().mapToDouble(Double::doubleValue).average().orElseThrow();
        assertThat(cell(rows.get("Thermometer A-1|2024-03-07"), temperature).asDouble()).isCloseTo(avg, within(1e-9));
    }

    /**
     * kind and scriptKey name the JSON properties set on the field, one as a true flag and one as
     * the script. Each call gets a random id, so cells of different fields stay apart. The jsCode
     * and AVG defaults may be overwritten by callers.
     */
    private static ObjectNode scriptField(String label, String kind, String scriptKey, String script) {
        ObjectNode f = JsonUtils.getObjectMapper().createObjectNode();
        f.put("id", UUID.randomUUID().toString());
        f.put("label", label);
        f.put(kind, true);
        f.put("jsCode", false);
        f.put("aggregationType", "AVG");
        f.put(scriptKey, script);
        return f;
    }
}
