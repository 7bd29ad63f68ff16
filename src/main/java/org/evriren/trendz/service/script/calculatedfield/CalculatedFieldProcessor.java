/*
 * Evaluates a calculated field for one row of a view, using values of fields already processed in
 * that row as inputs. It first collects every date group found in the row's processed fields, or a
 * single null group when there are none. For each group it builds the row variables and the
 * condition-field value lists, zips the lists into argument maps and runs the field script once
 * for each map. The results become AggregatedValues: plain values with timestamp 0 when there are
 * no date groups, or else one value per index that maps every date group to its result. Every
 * error is wrapped in TrendzInternalException.
 */
package org.evriren.trendz.service.script.calculatedfield;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.measurement.Measurable;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.service.view.ViewContext;
import org.evriren.trendz.service.view.proto.AggregatedValue;
import org.evriren.trendz.service.view.proto.DateAggregationGroup;
import org.evriren.trendz.service.view.proto.FieldState;
import org.evriren.trendz.service.view.proto.Row;
import org.evriren.trendz.service.view.proto.ViewRequest;

import reactor.core.publisher.Flux;

/**
 * All logic of collecting and combining data and processing calculation fields is here
 */
@Component
public class CalculatedFieldProcessor {
    private static final Logger log = LoggerFactory.getLogger(CalculatedFieldProcessor.class);

    private final ScriptCalculationService scriptCalculationService;

    @Autowired
    public CalculatedFieldProcessor(ScriptCalculationService scriptCalculationService) {
        this.scriptCalculationService = scriptCalculationService;
    }

    /**
     * Fields of the row must be in dependency order, because the row variables stop at the first
     * unprocessed field. The result Flux is built eagerly here and then simply replays the
     * computed list.
     */
    @Measurable(context = "#ctx", type = MeasuredTaskType.CALCULATION_FIELD_PROCESSING, viewFieldName = "#viewField.label", viewFieldAggregation = "#viewField.aggregationType")
    public Flux<AggregatedValue> processCalculatedField(final Row row,
                                                        final ViewField viewField,
                                                        final ViewRequest viewRequest,
                                                        final ViewContext ctx) {
        try {
            // get lowest date field in current view
            ViewField lowestDateField = getLowestDateField(viewRequest);

            // check if raw date aggregation is present in current view
            boolean rawDateAggregationPresent = isRawDateAggregationPresent(viewRequest);

            // collect all date groups for fields involved in view
            Set<DateAggregationGroup> dateGroups = extractAllDateGroups(row);
            // var will result in true if no date groups found
            boolean withoutDateGroups = dateGroups.isEmpty();
            // With the null group, the loop body runs once, and lookups for fields without date
            // groups fall through to their plain field value.
            if (withoutDateGroups) {
                // to process at least once, we need to add null date group
                dateGroups.add(null);
            }
            // The flag is cleared after the first group, so the debug sample holds the inputs of
            // only one date group.
            boolean setDebugDataSample = viewField.isCollectDebugDataSample();
            Map<DateAggregationGroup, List<Object>> dateGroupToCalculationMap = new HashMap<>();
            for(DateAggregationGroup dateGroup : dateGroups) {
                List<Triple<String, String, Object>> fieldDataFromRow =
                        getFieldDataFromRow(row, dateGroup, rawDateAggregationPresent, lowestDateField);
                // A HashMap collector is used because values can be null, and Collectors.toMap
                // would throw on a null value.
                Map<String, Object> rowData = fieldDataFromRow.stream()
                        .collect(HashMap::new, (m,v)->m.put(v.getLeft(), v.getRight()), HashMap::putAll);

                Map<String, List<Object>> fieldToValuesMapList = getConditionalFieldsDataFromRow(row, viewField, dateGroup);
                List<Map<String, Object>> combinedData = combineData(fieldToValuesMapList);

                if (setDebugDataSample) {
                    processDebugDataSample(viewField, fieldDataFromRow, fieldToValuesMapList);
                    setDebugDataSample = false;
                }
                List<Object> calculationList = new ArrayList<>();
                // The list is registered before it is filled, so the group's entry exists even
                // when combineData yields no maps.
                dateGroupToCalculationMap.put(dateGroup, calculationList);
                for (Map<String, Object> fieldToValuesMap : combinedData) {
                    Object calculation = proceedCalculation(fieldToValuesMap, viewField, viewRequest, rowData);
                    calculationList.add(calculation);
                }
            }
            if (withoutDateGroups) {
                List<Object> calculationList = dateGroupToCalculationMap.get(null);
                return Flux.fromIterable(calculationList).map(calculation -> {
                    FieldValue fieldValue;
                    // A result is classified by its string form: "42" or "3.5" becomes a NUMERIC
                    // double, the string "null" becomes BLANK, and anything else is kept as a
                    // STRING. Timestamps are 0 because no date group applies.
                    if (NumberUtils.isCreatable(calculation.toString())) {
                        fieldValue = new FieldValue(Collections.emptySet(), FieldType.NUMERIC, Double.parseDouble(calculation.toString()), 0L);
                    } else if ("null".equals(calculation)) {
                        fieldValue = new FieldValue(Collections.emptySet(), FieldType.BLANK, null, 0L);
                    } else {
                        fieldValue = new FieldValue(Collections.emptySet(), FieldType.STRING, calculation, 0L);
                    }
                    return new AggregatedValue(fieldValue, Collections.emptySet());
                }).defaultIfEmpty(getEmptyValue());
            } else {
                // The count comes from an arbitrary group, so every group's calculation list is
                // expected to have the same length. For example, 2 date groups each producing 3
                // results give 3 AggregatedValues, each mapping both groups.
                int valuesCount = dateGroupToCalculationMap.values().iterator().next().size();
                List<AggregatedValue> result = new ArrayList<>();
                for (int i = 0; i < valuesCount; i++) {
                    Map<DateAggregationGroup, FieldValue> resultDateGroups = new HashMap<>();
                    for (DateAggregationGroup dateGroup : dateGroups) {
                        // The lowest date field's key carries the group's timestamp as a numeric
                        // string. It is parsed only when a RAW date grouping is present, and
                        // otherwise the timestamp stays 0.
                        FieldValue dateValue = dateGroup.getKeys().get(lowestDateField);
                        long ts = 0L;
                        if (rawDateAggregationPresent) {
                            ts = Long.parseLong((String)dateValue.getInnerValue());
                        }
                        List<Object> calculationList = dateGroupToCalculationMap.get(dateGroup);
                        Object calculation = calculationList.get(i);
                        FieldValue fieldValue;
                        if (NumberUtils.isCreatable(calculation.toString())) {
                            fieldValue = new FieldValue(Collections.emptySet(), FieldType.NUMERIC, Double.parseDouble(calculation.toString()), ts);
                        } else if ("null".equals(calculation)) {
                            fieldValue = new FieldValue(Collections.emptySet(), FieldType.BLANK, null, ts);
                        } else {
                            fieldValue = new FieldValue(Collections.emptySet(), FieldType.STRING, calculation, ts);
                        }
                        resultDateGroups.put(dateGroup, fieldValue);
                    }
                    // The value itself is null; the results are carried only in the per-group map.
                    AggregatedValue aggregatedValue = new AggregatedValue(null, Collections.emptySet(), resultDateGroups);
                    result.add(aggregatedValue);
                }
                return Flux.fromIterable(result).defaultIfEmpty(getEmptyValue());
            }
        } catch (Throwable throwable) {
            throw new TrendzInternalException("Error during processing calculation field.", throwable);
        }
    }

    /**
     * Builds the union of date-group keys across every processed field of the row; unprocessed
     * fields and fields without date groups add nothing.
     */
    private Set<DateAggregationGroup> extractAllDateGroups(Row row) {
        Set<DateAggregationGroup> dateGroups = new HashSet<>();
        for (ViewField viewField : row.getOrderedFields()) {
            FieldState fieldState = row.getFieldStates().get(viewField);
            if (fieldState.isProcessed()) {
                AggregatedValue aggregatedValue = fieldState.getValue();
                if (aggregatedValue.hasDateGroups()) {
                    dateGroups.addAll(aggregatedValue.getDateGroups().keySet());
                }
            }
        }
        return dateGroups;
    }

    /**
     * Maps each condition key to that condition field's values in the given date group. The
     * HashMap collector accepts lists that contain nulls.
     */
    private Map<String, List<Object>> getConditionalFieldsDataFromRow(Row row, ViewField viewField, DateAggregationGroup dateGroup) {
        return viewField.getConditionFieldIds().entrySet().stream().map(entry -> {
            String conditionKey = entry.getKey();
            ViewField conditionField = entry.getValue();
            return extractDataFromRowByViewField(row, conditionKey, conditionField, dateGroup);
        }).collect(HashMap::new, (m,v)->m.put(v.getKey(), v.getValue()), HashMap::putAll);
    }

    /**
     * Builds the row variables the script can read as triples: the variable key, the debug pattern
     * and the value. The key is label plus aggregation type, so a field labelled Temp with AVG
     * becomes TempAVG with pattern row['TempAVG']. A DateSUM variable holding the group's
     * timestamp is added only when a RAW grouping, a lowest date field and a real date group all
     * exist.
     */
    private List<Triple<String, String, Object>> getFieldDataFromRow(Row row,
                                                                     DateAggregationGroup dateGroup,
                                                                     boolean rawDateAggregationPresent,
                                                                     ViewField lowestDateField) {
        List<Triple<String, String, Object>> rowData = new ArrayList<>();
        List<ViewField> orderedFields = row.getOrderedFields();

        // DateSUM variable
        if (lowestDateField != null && rawDateAggregationPresent && dateGroup != null) {
            FieldValue dateValue = dateGroup.getKeys().get(lowestDateField);
            long ts = Long.parseLong((String)dateValue.getInnerValue());
            rowData.add(Triple.of("DateSUM", "row['DateSUM']", ts));
        }
        for (ViewField viewField : orderedFields) {
            // Hidden fields are skipped here because their values are sets, which would break the
            // single-value rule below.
            if (viewField.isHidden() || viewField.isMissedRelationField()) {
                continue;
            }
            FieldState fieldState = row.getFieldState(viewField);
            if (!fieldState.isProcessed()) {
                // if this field is not processed it means that all later fields are not
                break;
            }
            // Each visible processed field must reduce to exactly one value in this group,
            // otherwise the row cannot be turned into scalar variables.
            String key = viewField.getLabel() + viewField.getAggregationType();
            Pair<String, List<Object>> pair = extractDataFromRowByViewField(row, key, viewField, dateGroup);
            if (pair.getValue().size() != 1) {
                // support only for 1 row
                throw new IllegalStateException("Row data set can not be multiple.");
            }
            Object value = pair.getValue().iterator().next();
            rowData.add(Triple.of(pair.getKey(), "row['" + viewField.getLabel() + viewField.getAggregationType() + "']", value));
        }
        return rowData;
    }

    /**
     * Returns the given key paired with the field's values for one date group. A date-grouped
     * field yields its group value, or null when the group is missing. A plain field yields null,
     * its set expanded into a list when hidden, or the single value otherwise. A missing,
     * unprocessed or missed-relation field throws.
     */
    private Pair<String, List<Object>> extractDataFromRowByViewField(Row row, String viewFieldKey, ViewField viewField,
                                                                     DateAggregationGroup dateGroup) {
        if (viewField.isMissedRelationField()) {
            throw new IllegalStateException("Missed relation view field can not be used!");
        }
        FieldState fieldState = row.getFieldState(viewField);
        if (fieldState == null) {
            throw new TrendzInternalException("Can not find field state of the needed argument data.");
        }
        if (!fieldState.isProcessed()) {
            throw new TrendzInternalException("Field state of the needed argument data is not processed yet.");
        }
        AggregatedValue aggregatedValue = fieldState.getValue();
        if (aggregatedValue.hasDateGroups()) {
            Map<DateAggregationGroup, FieldValue> dateGroups = aggregatedValue.getDateGroups();
            FieldValue fieldValue = dateGroups.get(dateGroup);
            Object value = fieldValue == null ? null : fieldValue.getInnerValue();
            return Pair.of(viewFieldKey, Collections.singletonList(value));
        } else if (aggregatedValue.getFieldValue() != null) {
            FieldValue fieldValue = aggregatedValue.getFieldValue();
            Object innerValue = fieldValue.getInnerValue();
            boolean hidden = viewField.isHidden();
            if (innerValue == null) {
                // singletonList is used because it accepts null, whereas List.of throws on a null
                // element.
                return Pair.of(viewFieldKey, Collections.singletonList(null));
            } else if (hidden) {
                // The values of a hidden field are expected to be a Set, and the list follows that
                // set's iteration order.
                Set<?> valueSet = (Set<?>) innerValue;
                return Pair.of(viewFieldKey, new ArrayList<>(valueSet));
            } else {
                return Pair.of(viewFieldKey, List.of(innerValue));
            }
        } else {
            throw new IllegalStateException("Not valid aggregation value");
        }
    }

    /**
     * Zips the per-key lists by index into one argument map per position, so {a:[1,2], b:[x,y]}
     * becomes [{a:1,b:x}, {a:2,b:y}]. Every list is read up to the first key's length, so all
     * lists must be at least that long.
     */
    private List<Map<String, Object>> combineData(Map<String, List<Object>> input) {
        if (input.isEmpty()) {
            // With no condition fields there is still one empty map, so the script runs once per
            // date group using only row variables.
            return Collections.singletonList(new HashMap<>());
        }
        List<Map<String, Object>> combinedData = new ArrayList<>();
        List<String> keys = new ArrayList<>(input.keySet());
        int size = input.get(keys.get(0)).size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> combinedMap = new HashMap<>();
            for (String key : keys) {
                List<Object> values = input.get(key);
                combinedMap.put(key, values.get(i));
            }
            combinedData.add(combinedMap);
        }
        return combinedData;
    }

    /**
     * Prefers any RAW date field; otherwise it takes a field whose grouping equals the request's
     * minimal aggregation, and null when neither exists.
     */
    private ViewField getLowestDateField(ViewRequest viewRequest) {
        DateAggregationType minimalDateAggregation = viewRequest.getMinimalDateAggregation();
        return viewRequest.getDateAggregationFields().stream()
                .filter(viewField -> viewField.getDateGrouping() == DateAggregationType.RAW)
                .findAny()
                .orElseGet(() ->
                        viewRequest.getDateAggregationFields().stream()
                                .filter(viewField -> viewField.getDateGrouping() == minimalDateAggregation)
                                .findAny().orElse(null)
                );
    }

    private boolean isRawDateAggregationPresent(ViewRequest viewRequest) {
        // Calls equals on the grouping, so every date aggregation field must have a non-null
        // grouping.
        return viewRequest.getDateAggregationFields().stream()
                .anyMatch(f -> f.getDateGrouping().equals(DateAggregationType.RAW));
    }

    private Object proceedCalculation(Map<String, Object> input, ViewField viewField,
                                      ViewRequest viewRequest, Map<String, Object> rowData) {
        // The group-by value is recomputed for each call, using the same RAW rule as
        // defineGroupBy.
        String groupBy = defineGroupBy(viewRequest);
        return scriptCalculationService.processScript(
                viewField, viewField.getLabel(),
                input, viewField.getParsedCondition(),
                viewRequest.getStartTs(viewField),
                viewRequest.getEndTs(viewField),
                groupBy, rowData);
    }

    /**
     * For each condition, the debug sample maps the condition's pattern to its values and also
     * stores every row variable under its row[...] pattern. With no condition fields, nothing is
     * stored, not even the row variables.
     */
    private void processDebugDataSample(ViewField viewField,
                                        List<Triple<String, String, Object>> fieldDataFromRow,
                                        Map<String, List<Object>> fieldToValuesMapList) {
        viewField.getConditionFieldIds().forEach((conditionKey, conditionField) -> {
            String pattern = conditionField.getStateConditionPattern();
            List<Object> values = fieldToValuesMapList.get(conditionKey);
            viewField.getDebugDataSample().put(pattern, values);
            for (Triple<String, String, Object> triple : fieldDataFromRow) {
                viewField.getDebugDataSample().put(triple.getMiddle(), Collections.singletonList(triple.getRight()));
            }
        });
    }

    /**
     * Returns the date picker's range unit when some date aggregation field is RAW, and otherwise
     * the literal string "null".
     */
    private String defineGroupBy(ViewRequest viewRequest) {
        boolean raw = viewRequest.getDateAggregationFields().stream()
                .anyMatch(vf -> vf.getDateGrouping() == DateAggregationType.RAW);
        return raw ? viewRequest.getDatePickerConfig().getRangeBy() : "null";
    }

    /**
     * A BLANK value with no items, emitted when the calculation yields no results.
     */
    private AggregatedValue getEmptyValue() {
        Set<Item> items = Collections.emptySet();
        return new AggregatedValue(new FieldValue(items, FieldType.BLANK, null), items);
    }
}
