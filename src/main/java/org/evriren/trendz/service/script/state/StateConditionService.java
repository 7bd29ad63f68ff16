/*
 * Turns timestamped field values into the time intervals in which a boolean condition holds.
 * getStatesByCondition runs a fixed pipeline: pad each value list with blank values, merge all
 * lists into time-ordered per-timestamp buckets, chain the buckets into back-to-back raw
 * intervals, then evaluate the condition per bucket and merge consecutive matches. The condition
 * is compiled once per call with Janino, or, when it is JavaScript, handed to the JS service for
 * every bucket. Any failure is rethrown as a ScriptProcessingException.
 */
package org.evriren.trendz.service.script.state;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.Pair;
import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.ScriptEvaluator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.domain.script.ScriptProcessingException;
import org.evriren.trendz.service.script.calculatedfield.NashornJsService;
import org.evriren.trendz.tools.json.JsonUtils;

@Slf4j
@Service
public class StateConditionService {

    private NashornJsService jsService;


    public StateConditionService(@Autowired NashornJsService jsService) {
        this.jsService = jsService;
    }

    /**
     * Builds the intervals in which the state condition holds.
     * Blank border values are added to every parameter value list so that the data covers the requested range,
     * the values are grouped into buckets by timestamp, each bucket starts a raw state lasting until the next bucket,
     * and consecutive raw states that satisfy the condition are merged into one state named after the condition.
     *
     * @param fieldToValuesMap - valueFieldId -> list of its' values
     */
    public List<State> getStatesByCondition(ViewField viewField, Map<String, List<FieldValue>> fieldToValuesMap, long requestStartTs, long requestEndTs, StateCondition stateCondition, boolean isJsCode) {
        try {
            addBorderValues(fieldToValuesMap, requestStartTs, requestEndTs);
            List<Map<String, FieldValue>> buckets = groupBucketByTimestamp(fieldToValuesMap);
            List<Pair<Map<String, FieldValue>, State>> rawStates = generateRawStates(buckets);
            return calculateAndMergeValueStates(viewField, rawStates, stateCondition, isJsCode);
        } catch (Exception exception) {
            // Compile and type errors raised below as IllegalStateException also end up here,
            // wrapped with the condition's name, expression and parameter names.
            throw new ScriptProcessingException(stateCondition.getStateName(), stateCondition.getExpression(), Arrays.asList(stateCondition.getParameterNames()), isJsCode, exception);
        }
    }

    /**
     * Pads each non-empty list in place with blank values so every field has a value across the
     * whole request range, so the lists must be mutable; empty lists are left as they are.
     * Example: values at 100..200 with a request of 0..300 gain blanks at 0, 99, 201 and 300, so
     * the gaps before and after the data are evaluated as blank instead of being dropped.
     */
    private void addBorderValues(Map<String, List<FieldValue>> fieldToValuesMap, long requestStartTs, long requestEndTs) {
        for (List<FieldValue> fieldValues : fieldToValuesMap.values()) {
            if (fieldValues.isEmpty()) {
                continue;
            }
            long minTs = fieldValues.stream().mapToLong(FieldValue::getTs).min().orElse(Long.MIN_VALUE);
            long maxTs = fieldValues.stream().mapToLong(FieldValue::getTs).max().orElse(Long.MAX_VALUE);

            // Blanks reuse the first value's items.
            Set<Item> items = fieldValues.get(0).getItems();

            if (requestStartTs < minTs) {
                fieldValues.add(new FieldValue(items, FieldType.BLANK, null, requestStartTs));
                fieldValues.add(new FieldValue(items, FieldType.BLANK, null, minTs - 1));
            }
            if (maxTs < requestEndTs) {
                fieldValues.add(new FieldValue(items, FieldType.BLANK, null, maxTs + 1));
                fieldValues.add(new FieldValue(items, FieldType.BLANK, null, requestEndTs));
            }
        }
    }

    /**
     * Regroups values by timestamp: the tree map keeps buckets in ascending time order, and each
     * bucket maps a field name to its value at exactly that time. A field without a value at that
     * time is absent from the bucket, and if one field has two values at the same time, the one
     * later in its list wins.
     */
    private List<Map<String, FieldValue>> groupBucketByTimestamp(Map<String, List<FieldValue>> fieldToValuesMap) {
        Map<Long, List<Pair<String, FieldValue>>> tsMap = Maps.newTreeMap();
        for (Map.Entry<String, List<FieldValue>> fieldToValuesEntry : fieldToValuesMap.entrySet()) {
            String fieldName = fieldToValuesEntry.getKey();
            for (FieldValue fv : fieldToValuesEntry.getValue()) {
                List<Pair<String, FieldValue>> bucketValues = tsMap.computeIfAbsent(fv.getTs(), ts -> new ArrayList<>());
                bucketValues.add(Pair.of(fieldName, fv));
            }
        }

        List<Map<String, FieldValue>> buckets = Lists.newArrayList();
        for (Map.Entry<Long, List<Pair<String, FieldValue>>> tsToFieldAndValuePair : tsMap.entrySet()) {
            Map<String, FieldValue> bucket = new HashMap<>();
            for (Pair<String, FieldValue> fieldAndValuePair : tsToFieldAndValuePair.getValue()) {
                bucket.put(fieldAndValuePair.getLeft(), fieldAndValuePair.getRight());
            }
            buckets.add(bucket);
        }

        return buckets;
    }

    /**
     * Gives each bucket a state that starts at the bucket's time and ends at the next bucket's
     * time, so the intervals touch without gaps. The last state keeps endTs equal to startTs.
     * Example: buckets at 0, 99 and 100 give [0,99], [99,100] and [100,100].
     */
    private List<Pair<Map<String, FieldValue>, State>> generateRawStates(List<Map<String, FieldValue>> buckets) {
        List<Pair<Map<String, FieldValue>, State>> rawStates = Lists.newArrayList();
        State previousState = null;
        for (Map<String, FieldValue> params : buckets) {
            // Buckets are never empty and all their values share one timestamp, so any value gives
            // it.
            long currentTs = params.values().iterator().next().getTs();
            if (previousState != null) {
                previousState.setEndTs(currentTs);  // previous state endTs is equal to start ts of this state
            }
            State state = new State(null, currentTs, currentTs);  // endTs should change next iteration
            previousState = state;
            rawStates.add(Pair.of(params, state));
        }
        return rawStates;
    }

    /**
     * Evaluates the condition on each raw state's bucket and keeps the matching states, reusing
     * the raw State objects: a match right after a match stretches the kept state's endTs.
     * Example: [0,99] true, [99,100] true, [100,150] false, [150,200] true give [0,100] and
     * [150,200].
     */
    private List<State> calculateAndMergeValueStates(ViewField viewField, List<Pair<Map<String, FieldValue>, State>> rawStates, StateCondition stateCondition, boolean isJsCode) {
        ScriptEvaluator evaluator = getEvaluator(stateCondition, isJsCode);

        String stateName = stateCondition.getStateName();
        List<State> mergedStates = Lists.newArrayList();
        State prevState = null;
        for (Pair<Map<String, FieldValue>, State> rawState : rawStates) {
            Map<String, FieldValue> params = rawState.getLeft();
            State state = rawState.getRight();
            Object calculationResult = satisfyExpression(viewField, evaluator, stateCondition, params, isJsCode);
            if (!(calculationResult instanceof Boolean)) {
                throw new IllegalStateException("The result of calculation has wrong type definition! \n" +
                        "\tExpected: [Boolean], actual: [" + calculationResult.getClass().getName() + "], value = " + calculationResult + "\n");
            }
            boolean matched = (Boolean) calculationResult;
            if (matched) {
                state.setValue(stateName);
                if (prevState != null && prevState.getValue().equals(stateName)) {  // then extend the previous state
                    prevState.setEndTs(state.getEndTs());
                } else {
                    mergedStates.add(state);
                    prevState = state;
                }
            } else {
                // A miss ends the run, so the next match starts a new state.
                prevState = null;
            }
        }
        return mergedStates;
    }

    /**
     * Returns null for JavaScript conditions, which are not compiled here; otherwise compiles the
     * expression once, with the names and types as same-index parameters, so it can be evaluated
     * per bucket without recompiling.
     */
    private ScriptEvaluator getEvaluator(StateCondition stateCondition, boolean isJsCode) {
        ScriptEvaluator evaluator;
        try {
            if (isJsCode) {
                return null;
            }
            evaluator = new ScriptEvaluator();
            evaluator.setParameters(stateCondition.getParameterNames(), stateCondition.getParameterTypes());
            evaluator.setReturnType(Object.class);
            evaluator.cook(stateCondition.getExpression());
        } catch (CompileException e) {
            throw new IllegalStateException("Error during the state condition compilation: " + e.getMessage(), e);
        }

        return evaluator;
    }

    private Object satisfyExpression(ViewField viewField, ScriptEvaluator evaluator, StateCondition stateCondition, Map<String, FieldValue> values, boolean isJsCode) {
        try {
            if (isJsCode){
                ArrayList<String> argNames = new ArrayList<>(Arrays.asList(stateCondition.getParameterNames()));
                Object[] args = new Object[argNames.size()];
                for (int i = 0; i < argNames.size(); i++){
                    FieldValue argValue = values.get(argNames.get(i));
                    args[i] = argValue == null ? null : argValue.getInnerValue();
                    // String arguments are passed as their JSON form through JsonUtils.
                    if (args[i] instanceof String){
                        args[i] = JsonUtils.toJson(args[i]);
                    }
                }
                Object result = jsService.execute(viewField, stateCondition.getExpression(), argNames, args);
                // Only a result whose text is "true", ignoring case, counts as a match; null or
                // any other value is false, so the JS path always yields a Boolean.
                return Boolean.parseBoolean(String.valueOf(result));
            }
            // Fills arguments in parameter-name order to match the compiled parameters; missing
            // fields pass null, and any Number is widened to double, matching the Double type
            // given to numeric fields.
            Object[] params = new Object[stateCondition.getParameterNames().length];
            int i = 0;
            for (String parameterName : stateCondition.getParameterNames()) {
                FieldValue parameterValue = values.get(parameterName);
                if (parameterValue == null) {
                    params[i] = null;
                } else if (parameterValue.getInnerValue() instanceof Number) {
                    params[i] = castNumericToDouble(parameterValue.getInnerValue());
                } else {
                    params[i] = parameterValue.getInnerValue();
                }
                i++;
            }
            return evaluator.evaluate(params);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Error during the state expression evaluation!", e);
        }
    }

    private double castNumericToDouble(Object object) {
        Number number = (Number) object;
        return number.doubleValue();
    }
}
