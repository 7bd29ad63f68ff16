/*
 * Runs one field's script once for debugging, with sample inputs that can be edited, and returns
 * the result with the script's log lines. process gathers three kinds of values as triples of
 * script variable, display key and value: aggregated condition variables from the field's
 * condition map, row[...] references found in the parsed script, and the startTs, endTs and
 * groupBy settings. A value sent in the previous input is reused when its display key matches, and
 * anything missing gets a default, so the returned input can be edited and sent again. The field
 * must already carry the parsed condition and condition map that ScriptFieldPreprocessor sets.
 */
package org.evriren.trendz.service.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.script.ScriptDebugInfo;
import org.evriren.trendz.domain.script.ScriptDebugInput;
import org.evriren.trendz.domain.script.ScriptDebugOutput;
import org.evriren.trendz.service.definition.BusinessEntityService;
import org.evriren.trendz.service.script.calculatedfield.FieldDto;
import org.evriren.trendz.service.script.calculatedfield.MyCustomLogger;
import org.evriren.trendz.service.script.calculatedfield.ScriptCalculationService;

@Service
public class ScriptDebugService {

    private static final Logger log = LoggerFactory.getLogger(ScriptDebugService.class);

    private final BusinessEntityService businessEntityService;
    private final ScriptCalculationService scriptCalculationService;
    /**
     * Collects script log lines under the field's debug-log key; process reads them and then
     * clears them after each run.
     */
    private final MyCustomLogger customLogger;

    @Autowired
    public ScriptDebugService(BusinessEntityService businessEntityService,
                              ScriptCalculationService scriptCalculationService,
                              MyCustomLogger customLogger) {
        this.businessEntityService = businessEntityService;
        this.scriptCalculationService = scriptCalculationService;
        this.customLogger = customLogger;
    }

    public ScriptDebugInfo process(ScriptDebugInfo scriptDebugInfo) {
        ViewField viewField = scriptDebugInfo.getViewField();

        // The left element of each triple feeds the script, and the middle element keys the input
        // that is echoed back to the caller.
        List<Triple<String, String, Object>> valueTriples = processInputs(viewField, scriptDebugInfo.getInput());
        List<Triple<String, String, Object>> valueRowTriples = processRowFields(viewField, scriptDebugInfo.getInput());
        List<Triple<String, String, Object>> valueAdditionalTriples = processAdditionalFields(scriptDebugInfo.getInput());

        // Merges all three lists into one map keyed by the middle element: the pattern text such
        // as sum(room.temp), the literal row["key"] match, or the setting name. Keying it this way
        // lets the process* methods find these values again when the map comes back as the next
        // input. A later triple with the same middle key overwrites an earlier one.
        ScriptDebugInput input = Optional.of(new Object())
                .map(o -> {
                    List<Triple<String, String, Object>> triples = new ArrayList<>();
                    triples.addAll(valueTriples);
                    triples.addAll(valueRowTriples);
                    triples.addAll(valueAdditionalTriples);
                    return triples;
                })
                .map(triples -> triples.stream()
                        .collect(() -> new HashMap<>(),
                        (m, v) -> m.put(v.getMiddle(), v.getRight()),
                        Map::putAll))
                .map(ScriptDebugInput::new).orElseThrow();

        // Keyed by the left element, which is the variable name the parsed script uses after
        // preprocessing.
        Map<String, Object> valuesMap = valueTriples.stream()
                .collect(HashMap::new, (m, v) -> m.put(v.getLeft(), v.getRight()), HashMap::putAll);

        Map<String, Object> valuesRowMap = valueRowTriples.stream()
                .collect(HashMap::new, (m, v) -> m.put(v.getLeft(), v.getRight()), HashMap::putAll);

        Map<String, Object> valuesAdditionalMap = valueAdditionalTriples.stream()
                .collect(HashMap::new, (m, v) -> m.put(v.getLeft(), v.getRight()), HashMap::putAll);

        // The Long casts hold for numeric settings because processAdditionalFields narrows every
        // Number to long. The script passed in is the parsed condition, not the raw one.
        Object result = scriptCalculationService.processScript(viewField, viewField.getLabel(),
                valuesMap, viewField.getParsedCondition(),
                (Long) valuesAdditionalMap.get("startTs"),
                (Long) valuesAdditionalMap.get("endTs"),
                (String) valuesAdditionalMap.get("groupBy"),
                valuesRowMap);

        // Reading and then clearing under the same key keeps the next run from returning this
        // run's lines.
        List<String> logs = customLogger.getLog(viewField.getScriptDebugLog());
        customLogger.clearLog(viewField.getScriptDebugLog());

        ScriptDebugOutput output = new ScriptDebugOutput(result, logs);

        return ScriptDebugInfo.builder()
                .viewField(viewField)
                .input(input)
                .output(output)
                .build();
    }

    /**
     * Builds one triple per condition variable, taking its value from the previous input by the
     * condition field's pattern or else a default chosen by field type. Batch fields get a
     * one-element list holding a FieldDto built from 0L and the default, while other fields get a
     * plain scalar. NUMERIC fields get 0.0 and every other type gets the string default.
     */
    private List<Triple<String, String, Object>> processInputs(ViewField viewField, ScriptDebugInput input) {
        final var previousInputMap = input == null ? Collections.<String, Object>emptyMap() : input.getData();
        return viewField.getConditionFieldIds().entrySet().stream()
                .map(entry -> {
                    final var key = entry.getKey();
                    final var vf = entry.getValue();
                    final var entityField = businessEntityService.findEntityFieldById(vf.getEntityFieldId());
                    final var pattern = vf.getStateConditionPattern();
                    final Object defaultValue;
                    final var type = entityField.getType();
                    if (previousInputMap.containsKey(pattern)) {
                        defaultValue = previousInputMap.get(pattern);
                    } else if (viewField.isBatchCalculation()) {
                        defaultValue = switch (type) {
                            case NUMERIC -> List.of(new FieldDto(0L, 0.0D));
                            default -> List.of(new FieldDto(0L, "default"));
                        };
                    } else {
                        defaultValue = switch (type) {
                            case NUMERIC -> 0.0D;
                            default -> "default";
                        };
                    }

                    return Triple.of(key, pattern, defaultValue);
                })
                .collect(Collectors.toList());
    }

    private List<Triple<String, String, Object>> processRowFields(ViewField viewField, ScriptDebugInput input) {
        final var previousInputMap = input == null ? Collections.<String, Object>emptyMap() : input.getData();
        final var script = viewField.getParsedCondition();
        final Set<String> matchers = new HashSet<>();
        // Matches row["name"] or row['name']. The backreference makes the closing quote match the
        // opening one, and the name cannot contain quotes. The set drops repeated references.
        final String regex = "row\\[([\"'])([^\"']*)\\1]";
        final var pattern = Pattern.compile(regex);
        final var matcher = pattern.matcher(script);
        while (matcher.find()) {
            final var match = matcher.group(0);
            matchers.add(match);
        }
        final List<Triple<String, String, Object>> result = new ArrayList<>();
        for (var match : matchers) {
            // row["key"] -> key
            final var key = match.substring(5, match.length() - 2);
            // The previous value is looked up by the whole match text, and a reference not seen
            // before defaults to 0.0.
            final var value = previousInputMap.getOrDefault(match, 0.0D);
            result.add(Triple.of(key, match, value));
        }
        return result;
    }

    private List<Triple<String, String, Object>> processAdditionalFields(ScriptDebugInput input) {
        final var previousInputMap = input == null ? Collections.<String, Object>emptyMap() : input.getData();
        return Set.of("startTs", "endTs", "groupBy").stream().map(field -> {
            if (previousInputMap.containsKey(field)) {
                var value = previousInputMap.get(field);
                // Numbers coming back in the previous input may be Integer or Double, so they are
                // narrowed to long to satisfy the Long casts in process; e.g. 1.7E12 becomes
                // 1700000000000.
                if (value instanceof Number) value = ((Number) value).longValue();
                return Triple.of(field, field, value);
            } else {
                // Missing settings default to 0 for startTs, the current time in milliseconds for
                // endTs, and day for groupBy.
                return switch (field) {
                    case "startTs" -> Triple.of(field, field, (Object) 0L);
                    case "endTs" -> Triple.of(field, field, (Object) System.currentTimeMillis());
                    case "groupBy" -> Triple.of(field, field, (Object) "day");
                    default -> throw new IllegalArgumentException("Unsupported value: " + field);
                };
            }
        }).collect(Collectors.toList());
    }

}
