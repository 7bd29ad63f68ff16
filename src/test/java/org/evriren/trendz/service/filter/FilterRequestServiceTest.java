/*
 * Exercises the runtime filter options endpoint on a table view of thermometer names with their
 * average temperature. The filter and view helpers build the request, and
 * selectedFilterViewFieldId names the one filter whose options the server must compute. The two
 * tests show that the requested filter's own selection does not narrow its options, that other
 * filters do narrow them, and that filters not requested come back with no options. The
 * thermometer, viewField, START and END members come from the base class.
 */
package org.evriren.trendz.service.filter;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.evriren.trendz.service.script.DiscoveredThermometerTestBase;
import org.evriren.trendz.tools.json.JsonUtils;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class FilterRequestServiceTest extends DiscoveredThermometerTestBase {

    /**
     * Sets enableRuntimeFilter on the given field node itself, so the same node placed in the
     * view's xAxis carries the flag too. Options start as an empty array for the server to fill.
     */
    private static ObjectNode filter(ObjectNode field, String condition, String... selection) {
        field.put("enableRuntimeFilter", true);
        ObjectNode filter = JsonUtils.getObjectMapper().createObjectNode();
        filter.put("viewFieldId", field.get("id").asText());
        filter.put("name", field.get("label").asText());
        filter.put("condition", condition);
        ArrayNode selected = filter.putArray("selection");
        for (String s : selection) {
            selected.add(s);
        }
        filter.putArray("options");
        return filter;
    }

    /** A view of thermometer names and their average temperature, with the given runtime filters; the name filter is the one asked for. */
    private static ObjectNode view(JsonNode thermometer, ObjectNode name, List<ObjectNode> xAxis, List<ObjectNode> filters) {
        // The view gets a fresh random id on every call, so repeated runs never share a view.
        ObjectNode view = JsonUtils.getObjectMapper().createObjectNode();
        view.put("id", UUID.randomUUID().toString());
        view.put("name", "test filter view");
        view.put("viewType", "TABLE");
        view.put("tzName", "UTC");
        view.putObject("datePickerConfig").put("startTs", START).put("endTs", END);
        view.putArray("xAxis").addAll(xAxis);
        view.putArray("yAxis").add(viewField(thermometer, "temperature", "AVG"));
        view.putArray("runtimeFilters").addAll(filters);
        view.put("selectedFilterViewFieldId", name.get("id").asText());
        return view;
    }

    /**
     * Gathers the option values of every filterOptions entry whose viewFieldId matches the field.
     * It returns an empty list when no entry matches or when the matching entry has no options.
     */
    private List<String> options(JsonNode report, ObjectNode field) {
        List<String> options = new ArrayList<>();
        for (JsonNode option : report.get("filterOptions")) {
            if (option.get("viewFieldId").asText().equals(field.get("id").asText())) {
                option.get("options").forEach(o -> options.add(o.asText()));
            }
        }
        return options;
    }

    @Test
    void optionsOfTheAskedFilterComeFromTheDataWithoutItsOwnSelection() throws Exception {
        String token = tenantToken();
        JsonNode thermometer = thermometer(token);
        ObjectNode name = viewField(thermometer, "thermometer", "UNIQ");
        // The name filter selects only B-1 and is also the filter being asked about.
        ObjectNode view = view(thermometer, name, List.of(name), List.of(filter(name, "ONE_OF", "Thermometer B-1")));

        JsonNode report = call(HttpMethod.POST, "/apiTrendz/filter/processOptions", token, view, JsonNode.class).getBody();

        // All three names come back, B-1 among them, so the filter's own selection was not applied
        // when computing its options.
        assertThat(options(report, name)).containsExactlyInAnyOrder("Thermometer A-1", "Thermometer A-2", "Thermometer B-1");
    }

    @Test
    void otherFiltersNarrowTheOptionsAndUnaskedOnesComeBackEmpty() throws Exception {
        String token = tenantToken();
        JsonNode thermometer = thermometer(token);
        ObjectNode name = viewField(thermometer, "thermometer", "UNIQ");
        ObjectNode firmware = viewField(thermometer, "firmware", "UNIQ");
        // The name filter selects nothing, while the firmware filter keeps only version 1.2.0.
        ObjectNode view = view(thermometer, name, List.of(name, firmware),
                List.of(filter(name, "ONE_OF"), filter(firmware, "ONE_OF", "1.2.0")));

        JsonNode report = call(HttpMethod.POST, "/apiTrendz/filter/processOptions", token, view, JsonNode.class).getBody();

        // The firmware selection narrows the name options to the two A thermometers.
        assertThat(options(report, name)).containsExactlyInAnyOrder("Thermometer A-1", "Thermometer A-2");
        // Firmware is not the requested filter, so its options are left empty.
        assertThat(options(report, firmware)).isEmpty();
    }
}
