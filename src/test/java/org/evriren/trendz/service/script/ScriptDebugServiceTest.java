/*
 * Exercises the script debug and validate endpoints with calculated and state view fields written
 * in JavaScript. Debug runs a script on given aggregated inputs and returns the result together
 * with the rewritten script. Validate reports a syntax error as a failed result with a line,
 * column and message, and reports a script that refers to no entity with no position at all. Each
 * test first makes sure the thermometer entity exists, so the scripts' thermometer.* references
 * have something to resolve against.
 */
package org.evriren.trendz.service.script;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class ScriptDebugServiceTest extends DiscoveredThermometerTestBase {

    private static final String DEBUG = "/apiTrendz/view/runtime/debugScript";
    private static final String VALIDATE = "/apiTrendz/view/runtime/validateScript";

    /**
     * A calculated view field whose JavaScript lives in calcFunction, marked by the
     * calculatedField and jsCode flags.
     */
    private static Map<String, Object> calculatedField(String script) {
        return Map.of("label", "test calc", "calculatedField", true, "jsCode", true, "calcFunction", script);
    }

    @Test
    void debugRunsTheScriptOnTheGivenInput() throws Exception {
        String token = tenantToken();
        // Only the side effect is needed: discovery must have produced the entity the scripts
        // name.
        thermometer(token);
        Map<String, Object> field = calculatedField("var t = avg(thermometer.temperature);\nvar h = max(thermometer.humidity);\nreturn t + h;");
        // Input values are keyed by the exact call text used in the script, e.g.
        // "avg(thermometer.temperature)".
        Map<String, Object> input = Map.of("data", Map.of("avg(thermometer.temperature)", 21.5, "max(thermometer.humidity)", 40));

        JsonNode answer = call(HttpMethod.POST, DEBUG, token, Map.of("viewField", field, "input", input), JsonNode.class).getBody();

        // 21.5 + 40 = 61.5, and the result comes back as text.
        assertThat(answer.at("/output/result").asText()).isEqualTo("61.5");
        // Each aggregation call is rewritten to a variable made of the upper-cased function name,
        // then the entity and field joined by underscores: avg(thermometer.temperature) becomes
        // AVG_thermometer_temperature.
        assertThat(answer.at("/viewField/parsedCondition").asText())
                .isEqualTo("var t = AVG_thermometer_temperature;\nvar h = MAX_thermometer_humidity;\nreturn t + h;");
        // The debug answer echoes the input it ran on.
        assertThat(answer.at("/input/data/max(thermometer.humidity)").asInt()).isEqualTo(40);
    }

    @Test
    void validateAcceptsAGoodScriptAndPlacesASyntaxError() throws Exception {
        String token = tenantToken();
        thermometer(token);

        JsonNode good = call(HttpMethod.POST, VALIDATE, token,
                calculatedField("var t = avg(thermometer.temperature);\nvar h = max(thermometer.humidity);\nreturn t + h;"), JsonNode.class).getBody();
        assertThat(good.get("failed").asBoolean()).isFalse();

        ResponseEntity<JsonNode> bad = call(HttpMethod.POST, VALIDATE, token,
                calculatedField("var t = avg(thermometer.temperature);\nvar h = max(thermometer.humidity);\nreturn t + ;"), JsonNode.class);
        // A syntax error is not an HTTP error: the status stays 200 and the failure is reported in
        // the body.
        assertThat(bad.getStatusCodeValue()).isEqualTo(200);
        assertThat(bad.getBody().get("failed").asBoolean()).isTrue();
        assertThat(bad.getBody().get("line").asInt()).isEqualTo(3);
        assertThat(bad.getBody().get("column").asInt()).isEqualTo(11);
        assertThat(bad.getBody().get("message").asText()).contains("Expected an operand but found ;", "at line number 3");
    }

    @Test
    void stateConditionWithoutTelemetryFailsWithoutAPosition() throws Exception {
        String token = tenantToken();
        thermometer(token);
        // A state field using latest(...) on a string field, validated through the same endpoint
        // as calculated fields.
        Map<String, Object> field = Map.of("label", "test state", "stateField", true, "jsCode", true,
                "stateCondition", "return latest(thermometer.firmware) == '1.2.0';");

        JsonNode answer = call(HttpMethod.POST, VALIDATE, token, field, JsonNode.class).getBody();

        assertThat(answer.get("failed").asBoolean()).isTrue();
        assertThat(answer.get("message").asText()).startsWith("The condition does not contain any reference to the entities");
        // Line and column of -1 mark an error that has no position in the script.
        assertThat(answer.get("line").asInt()).isEqualTo(-1);
        assertThat(answer.get("column").asInt()).isEqualTo(-1);
    }
}
