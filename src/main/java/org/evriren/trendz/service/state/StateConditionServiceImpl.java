/*
 * Turns the time series of several fields into state intervals by evaluating a compiled Janino
 * expression at every timestamp. getStatesByCondition merges all field streams into per-timestamp
 * buckets. processStates then holds every bucket in memory while convertToStates gives each bucket
 * a raw interval ending at the next bucket's timestamp. mergeValueStates evaluates the condition
 * on each bucket and joins neighbouring intervals that share a value. Gaps longer than
 * maxSilenseMs split intervals at both stages.
 */
package org.evriren.trendz.service.state;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.tuple.Pair;
import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.ScriptEvaluator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.runtime.FieldValue;

import reactor.core.publisher.Flux;

@Service
public class StateConditionServiceImpl implements StateConditionService {
    private static final Logger log = LoggerFactory.getLogger(StateConditionServiceImpl.class);

    /**
     * One day, 86,400,000 ms: the longest gap still treated as continuous. A longer gap closes an
     * interval at its own start and keeps equal neighbours apart.
     */
    private static long maxSilenseMs = TimeUnit.DAYS.toMillis(1);

    @Override
    public Flux<State> getStatesByCondition(Map<String, Flux<FieldValue>> fieldValues, StateCondition stateCondition) {
        //group values of all fields by ts
        Flux<Map<String, FieldValue>> buckets = joinFieldsIntoBuckets(fieldValues);
        //eval condition on each bucket
        //aggregate
        return processStates(buckets, stateCondition);
    }

    /**
     * The whole stream is collected first because each raw interval needs the next bucket's
     * timestamp and merging needs the previous state.
     */
    private Flux<State> processStates(Flux<Map<String, FieldValue>> fieldValues, StateCondition stateCondition) {
        return fieldValues.collectList().map(buckets -> {
            List<Pair<Map<String, FieldValue>, State>> rawStates = convertToStates(buckets);
            return mergeValueStates(rawStates, stateCondition);
        }).flatMapIterable(l -> l);
    }

    private List<State> mergeValueStates(List<Pair<Map<String, FieldValue>, State>> rawStates, StateCondition stateCondition) {
        try {
            // The expression is compiled once per call. A compile error makes the whole result an
            // empty list.
            ScriptEvaluator evaluator = getEvaluator(stateCondition);
            List<State> mergedStates = Lists.newArrayList();
            State prevState = null;
            for (Pair<Map<String, FieldValue>, State> rawState : rawStates) {
                Map<String, FieldValue> params = rawState.getLeft();
                State state = rawState.getRight();

                Object stateValue = satisfyExpression(evaluator, stateCondition, params);
                // A false result breaks the run, so the next true starts a new interval. True is
                // replaced by the state name, and any non-Boolean result, such as "other", is used
                // directly as the state value.
                if (stateValue instanceof Boolean) {
                    boolean matched = (Boolean) stateValue;
                    if (!matched) {
                        prevState = null;
                        continue;
                    }
                    stateValue = stateCondition.getStateName();
                }

                state.setValue(stateValue);
                // Example: previous "On" state [1000, 2000] and a current "On" state starting at
                // 2000 give a delta of 0, so the previous end moves to the current end. The delta
                // only matters when prevState is set.
                long tsDelta = state.getStartTs() - (prevState != null ? prevState.getEndTs() : 0);
                if (prevState != null && prevState.getValue().equals(stateValue) && tsDelta < maxSilenseMs) {
                    prevState.setEndTs(state.getEndTs());
                } else {
                    mergedStates.add(state);
                    prevState = state;
                }
            }
            return mergedStates;
        } catch (CompileException e) {
            log.error("Expression compilation error!", e);
            return Collections.emptyList();
        }
    }

    private List<Pair<Map<String, FieldValue>, State>> convertToStates(List<Map<String, FieldValue>> buckets) {
        // The seed placeholder is never returned; it only absorbs the end-timestamp update for the
        // first bucket.
        AtomicReference<State> previousState = new AtomicReference<>(new State(null, 0, 0));
        List<Pair<Map<String, FieldValue>, State>> rawStates = Lists.newArrayList();
        for (Map<String, FieldValue> params : buckets) {
            // groupBuckets creates a bucket only from values, so buckets are never empty and all
            // their values share one timestamp.
            FieldValue anyValue = params.values().iterator().next();

            // Example with buckets at 1000, 2000 and 90,000,000: the first becomes [1000, 2000].
            // The gap from 2000 is 89,998,000 ms, over one day, so the second becomes [2000,
            // 2000].
            long tsDelta = anyValue.getTs() - previousState.get().getEndTs();
            if (tsDelta > maxSilenseMs) {
                previousState.get().setEndTs(previousState.get().getStartTs());
            } else {
                previousState.get().setEndTs(anyValue.getTs());
            }

            // The raw inner value is only provisional; mergeValueStates overwrites it with the
            // evaluated state.
            State state = new State(anyValue.getInnerValue(), anyValue.getTs(), anyValue.getTs());
            previousState.set(state);
            rawStates.add(Pair.of(params, state));
        }

        // The last interval has no successor, so it is zero-length.
        if (!rawStates.isEmpty()) {
            State lastState = rawStates.get(rawStates.size() - 1).getRight();
            long lastStateStartTs = lastState.getStartTs();
            lastState.setEndTs(lastStateStartTs);
        }
        return rawStates;
    }

    //merge values of all fields and group them by ts
    private Flux<Map<String, FieldValue>> joinFieldsIntoBuckets(Map<String, Flux<FieldValue>> fieldValues) {
        // concatWith subscribes each field's stream only after the previous one completes.
        // setKeyName tags every value with its variable name so groupBuckets can file it under
        // that name.
        Flux<List<FieldValue>> buckets = Flux.empty();
        for (Map.Entry<String, Flux<FieldValue>> entry : fieldValues.entrySet()) {
            buckets = buckets.concatWith(entry.getValue().doOnNext(fv -> fv.setKeyName(entry.getKey())).collectList());
        }
        return buckets.collectList()
                .map(this::groupBuckets)
                .flatMapIterable(l -> l);
    }

    private List<Map<String, FieldValue>> groupBuckets(List<List<FieldValue>> allValues) {
        // A TreeMap keeps buckets in ascending timestamp order, which the interval building relies
        // on.
        Map<Long, List<FieldValue>> tsMap = Maps.newTreeMap();
        for (List<FieldValue> values : allValues) {
            for (FieldValue fv : values) {
                List<FieldValue> bucketValues =
                        tsMap.computeIfAbsent(fv.getTs(), ts -> new ArrayList<>());
                bucketValues.add(fv);
            }
        }
        List<Map<String, FieldValue>> buckets = Lists.newArrayList();
        for (Map.Entry<Long, List<FieldValue>> entry : tsMap.entrySet()) {
            Map<String, FieldValue> bucket = new HashMap<>();
            for (FieldValue fieldValue : entry.getValue()) {
                // Each variable keeps one value per timestamp; if a field has several at the same
                // timestamp, the last one put wins.
                bucket.put(fieldValue.getKeyName(), fieldValue);
            }
            buckets.add(bucket);
        }
        return buckets;
    }

    private ScriptEvaluator getEvaluator(StateCondition stateCondition) throws CompileException {
        ScriptEvaluator evaluator = new ScriptEvaluator();
        evaluator.setParameters(stateCondition.parameterNames,
                stateCondition.parameterTypes);
        // An Object return type lets the script yield a Boolean or any other value as the state.
        evaluator.setReturnType(Object.class);
        evaluator.cook(stateCondition.expression);
        return evaluator;
    }

    private Object satisfyExpression(ScriptEvaluator evaluator, StateCondition stateCondition, Map<String, FieldValue> values) {
        try {
            Object[] params = new Object[stateCondition.parameterNames.length];
            int i = 0;
            for (String parameterName : stateCondition.parameterNames) {
                // Any missing or null variable yields "other" without evaluating. An evaluation
                // exception also yields "other".
                if (values.get(parameterName) == null || values.get(parameterName).getInnerValue() == null) {
                    return "other";
                }

                params[i] = values.get(parameterName).getInnerValue();
                i++;
            }
            return evaluator.evaluate(params);
        } catch (InvocationTargetException e) {
            log.error("Expression evaluation error! {}", e.getMessage());
            return "other";
        }
    }
}
