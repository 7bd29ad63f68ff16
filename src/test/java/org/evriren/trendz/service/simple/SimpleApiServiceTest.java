/*
 * Runs the public buildReport endpoint end to end against a saved table view. The view lists
 * thermometer names, with a runtime filter on the name, and their average temperature. Each test
 * saves its own view, then builds it by reference with the filter narrowed to one thermometer. The
 * built average is compared with the average computed from the platform's raw readings. Other
 * tests check that a range in the reference overrides the view's dates, that bad references fail
 * with 400 and a reason, and that the info endpoint answers without a token.
 */
package org.evriren.trendz.service.simple;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.evriren.trendz.service.script.DiscoveredThermometerTestBase;
import org.evriren.trendz.tools.json.JsonUtils;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class SimpleApiServiceTest extends DiscoveredThermometerTestBase {

    private static final String BUILD = "/apiTrendz/publicApi/buildReport";

    /** Saves a view of thermometer names (with a runtime filter) and their average temperature; returns its id. */
    private String saveView(String token) throws InterruptedException {
        JsonNode thermometer = thermometer(token);
        // UNIQ on the name field gives one row per thermometer, and enableRuntimeFilter lets the
        // filter below select names.
        ObjectNode name = viewField(thermometer, "thermometer", "UNIQ");
        name.put("enableRuntimeFilter", true);
        ObjectNode view = JsonUtils.getObjectMapper().createObjectNode();
        // A random suffix gives every saved view a distinct name.
        view.put("name", "test public view " + UUID.randomUUID());
        view.put("collectionId", "13814000-1dd2-11b2-8080-808080808080");
        view.put("viewType", "TABLE");
        view.put("tzName", "UTC");
        // These saved dates are what a reference without a range falls back to.
        view.putObject("datePickerConfig").put("startTs", START).put("endTs", END);
        view.putArray("xAxis").add(name);
        view.putArray("yAxis").add(viewField(thermometer, "temperature", "AVG"));
        // The runtime filter is tied to the name field by its id. Its name "Thermometer" is the
        // key that reference filters must use.
        ObjectNode filter = view.putArray("runtimeFilters").addObject();
        filter.put("viewFieldId", name.get("id").asText());
        filter.put("name", "Thermometer");
        filter.put("condition", "ONE_OF");
        filter.putArray("selection");
        filter.putArray("options");
        JsonNode saved = call(HttpMethod.POST, "/apiTrendz/view/config", token, view, JsonNode.class).getBody();
        return saved.get("id").asText();
    }

    /**
     * A HashMap is used because the range values may be null, and Map.of rejects null values. The
     * filter selects only "Thermometer A-1".
     */
    private static Map<String, Object> reference(String viewId, Long startTs, Long endTs) {
        Map<String, Object> reference = new HashMap<>();
        reference.put("viewConfigId", viewId);
        reference.put("rangeStartTs", startTs);
        reference.put("rangeEndTs", endTs);
        reference.put("filters", Map.of("Thermometer", List.of("Thermometer A-1")));
        return reference;
    }

    @Test
    void buildsASavedViewByReference() throws Exception {
        String token = tenantToken();
        String viewId = saveView(token);

        // No range, so the view's START..END window applies.
        JsonNode report = call(HttpMethod.POST, BUILD, token, reference(viewId, null, null), JsonNode.class).getBody();

        assertThat(report.get("columnLabels")).extracting(JsonNode::asText).containsExactlyInAnyOrder("thermometer", "temperature");
        // The filter narrows the table to the single selected thermometer.
        assertThat(report.get("dataTable")).hasSize(1);
        assertThat(report.at("/dataTable/0/thermometer").asText()).isEqualTo("Thermometer A-1");
        assertThat(report.at("/dataTable/0/temperature").asDouble())
                .isCloseTo(platformAverage(token, THERMOMETER_A1, "temperature", START, END), within(1e-6));
    }

    @Test
    void aRangeInTheReferenceReplacesTheViewsDates() throws Exception {
        String token = tenantToken();
        String viewId = saveView(token);
        // A 24-hour window that is not aligned to midnight. Matching the platform average over
        // exactly this window shows the reference range replaced the view's dates.
        long start = Instant.parse("2024-03-01T23:30:00Z").toEpochMilli();
        long end = Instant.parse("2024-03-02T23:30:00Z").toEpochMilli();

        JsonNode report = call(HttpMethod.POST, BUILD, token, reference(viewId, start, end), JsonNode.class).getBody();

        assertThat(report.at("/dataTable/0/temperature").asDouble())
                .isCloseTo(platformAverage(token, THERMOMETER_A1, "temperature", start, end), within(1e-6));
    }

    @Test
    void badReferencesAreRejectedWithTheReason() throws Exception {
        String token = tenantToken();
        String viewId = saveView(token);

        // A random id matches no saved view.
        ResponseEntity<String> missing = call(HttpMethod.POST, BUILD, token, reference(UUID.randomUUID().toString(), null, null), String.class);
        assertThat(missing.getStatusCodeValue()).isEqualTo(400);
        assertThat(missing.getBody()).contains("View Config is not found by given ID");

        // Only one end of the range is given.
        ResponseEntity<String> halfRange = call(HttpMethod.POST, BUILD, token, reference(viewId, START, null), String.class);
        assertThat(halfRange.getStatusCodeValue()).isEqualTo(400);
        assertThat(halfRange.getBody()).contains("'rangeStartTs' and 'rangeEndTs' must be present or absent together");

        // The view has a "Thermometer" runtime filter, but this reference carries no filters at
        // all.
        ResponseEntity<String> noFilters = call(HttpMethod.POST, BUILD, token, Map.of("viewConfigId", viewId), String.class);
        assertThat(noFilters.getStatusCodeValue()).isEqualTo(400);
        assertThat(noFilters.getBody()).contains("filter fields of reference do not correspond to view config filters");
    }

    @Test
    void infoTellsTheBuildWithoutSignIn() {
        // A null token means the request is sent without signing in.
        JsonNode info = call(HttpMethod.GET, "/apiTrendz/publicApi/info", null, null, JsonNode.class).getBody();

        assertThat(info.get("version").asText()).isEqualTo("1.10.1");
        assertThat(info.get("artifact").asText()).isEqualTo("trendz");
        assertThat(info.get("cloud").asBoolean()).isFalse();
        // The time is formatted as digits in "yyyy-MM-dd HH:mm" shape, e.g. "2024-03-01 12:05".
        assertThat(info.get("time").asText()).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}");
    }
}
