/*
 * Turns field values into JSON-string arguments for a user script and runs it through
 * NashornJsService. processScript computes one value from a map of named field values plus the
 * time range, groupBy and the row data. processBatchedScript passes whole series of timestamped
 * values as FieldDto lists and parses the script's JSON result back into FieldValue objects. Both
 * append fixed argument names after the field names, in the same order as their values, and wrap
 * any failure in ScriptProcessingException.
 */
package org.evriren.trendz.service.script.calculatedfield;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.script.ScriptProcessingException;
import org.evriren.trendz.tools.json.JsonUtils;

@Service
public class ScriptCalculationService {

    private static final Logger log = LoggerFactory.getLogger(ScriptCalculationService.class);

    private final NashornJsService jsService;

    public ScriptCalculationService(@Autowired NashornJsService jsService) {
        this.jsService = jsService;
    }

    public Object processScript(ViewField viewField,
                                String fieldName,
                               Map<String, Object> fieldToValuesMap,
                               String script,
                               long startTs,
                               long endTs,
                               String groupBy,
                               Map<String, Object> rowDataMap
    ) {
        // Sorting the keys fixes the argument order, so the same set of fields yields the same
        // function signature on each call.
        List<String> argNames = getArgNames(fieldToValuesMap);
        // prepareArguments also appends startTs, endTs, groupBy and row to argNames, so execute
        // receives the full parameter list matching args.
        Object[] args = prepareArguments(argNames, fieldToValuesMap, rowDataMap, startTs, endTs, groupBy);
        try {
            return jsService.execute(viewField, script, argNames, args);
        } catch (Exception exception) {
            throw new ScriptProcessingException(fieldName, script, argNames, true, exception);
        }
    }

    public List<FieldValue> processBatchedScript(
            ViewField viewField,
            String fieldName,
            Map<String, List<FieldValue>> fieldToValuesMap,
            String script,
            List<String> argNames,
            long startTs,
            long endTs,
            String groupBy
    ) {
        try {
            // argNames must be mutable: prepareBatchedArguments appends startTs, endTs and groupBy
            // to the caller's own list.
            Object[] args = prepareBatchedArguments(argNames, fieldToValuesMap, startTs, endTs, groupBy);
            Object object = jsService.execute(viewField, script, argNames, args);
            List<FieldValue> collect = mapToBatchedValues(object);
            return collect;
        } catch (Exception exception) {
            throw new ScriptProcessingException(fieldName, script, argNames, true, exception);
        }
    }

    private List<String> getArgNames(Map<String, Object> fieldToValuesMap) {
        return fieldToValuesMap.keySet().stream().sorted().collect(Collectors.toList());
    }

    private Object[] prepareArguments(
            List<String> keyList,
            Map<String, Object> fieldToValuesMap,
            Map<String, Object> rowDataMap,
            long startTs,
            long endTs,
            String groupBy
    ) {
        int entryCount = keyList.size();
        // Four extra slots follow the field values. Example: keys [a, b] with startTs 1000 and
        // endTs 2000 give names [a, b, startTs, endTs, groupBy, row] and args [json(a), json(b),
        // "1000", "2000", json(groupBy), json(row)].
        Object[] args = new Object[entryCount + 4];
        for (int i = 0; i < entryCount; i++) {
            String key = keyList.get(i);
            Object value = fieldToValuesMap.get(key);
            args[i] = JsonUtils.toJson(value);
        }
        keyList.add("startTs");
        keyList.add("endTs");
        keyList.add("groupBy");
        keyList.add("row");
        // Timestamps are passed as plain decimal text, which JSON.parse in the generated wrapper
        // turns back into numbers.
        args[keyList.size() - 4] = "" + startTs;
        args[keyList.size() - 3] = "" + endTs;
        args[keyList.size() - 2] = JsonUtils.toJson(groupBy);
        args[keyList.size() - 1] = JsonUtils.toJson(rowDataMap);
        return args;
    }

    private Object[] prepareBatchedArguments(
            List<String> argNames,
            Map<String, List<FieldValue>> fieldToValuesMap,
            long startTs,
            long endTs,
            String groupBy
    ) {
        Object[] args = new Object[argNames.size() + 3];
        for (int i = 0; i < argNames.size(); i++) {
            String key = argNames.get(i);
            List<FieldValue> values = fieldToValuesMap.get(key);
            if (values == null) {
                // A field with no series becomes an empty JSON array rather than null, so the
                // script receives an array for every named field.
                args[i] = "[]";
            }
            else {
                List<FieldDto> collect = values.stream().map(FieldDto::fromField).collect(Collectors.toList());
                args[i] = (JsonUtils.toJson(collect));
            }
        }
        argNames.add("startTs");
        argNames.add("endTs");
        argNames.add("groupBy");
        args[argNames.size() - 3] = "" + startTs;
        args[argNames.size() - 2] = "" + endTs;
        args[argNames.size() - 1] = JsonUtils.toJson(groupBy);
        return args;
    }

    private List<FieldValue> mapToBatchedValues(Object raw) {
        try {
            // A null result yields an empty list instead of a parse error.
            if (raw == null) {
                return Collections.emptyList();
            }
            // The generated wrapper returns JSON text, so toString gives the string to parse as a
            // list of (ts, value) objects.
            List<FieldDto> values = JsonUtils.getObjectMapper().readValue(raw.toString(), new TypeReference<List<FieldDto>>() {});
            return values.stream().map(FieldDto::toField).collect(Collectors.toList());
        } catch (Exception exception) {
            throw new IllegalStateException("The calculated field must return list of (ts, value) data! \nReturned wrong data: " + raw + "\n", exception);
        }
    }
}
