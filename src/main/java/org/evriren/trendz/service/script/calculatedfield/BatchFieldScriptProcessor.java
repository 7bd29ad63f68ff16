/*
 * Computes a calculated field for one item in batch mode. It loads the value series of every
 * condition field for the item, runs the field's parsed script once over each loaded map and emits
 * the results as separate field values. Along the way it can record a sample of the inputs for
 * debugging, and it turns each result into a count of 1 for COUNT aggregation. Every emitted value
 * is tied to the item, and when nothing is emitted the item still yields one BLANK value.
 */
package org.evriren.trendz.service.script.calculatedfield;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.measurement.Measurable;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.service.view.ViewContext;
import org.evriren.trendz.service.view.proto.ItemDataBundleLoader;
import org.evriren.trendz.service.view.proto.ViewRequest;
import org.evriren.trendz.service.view.proto.WindowedStreamStore;

import reactor.core.publisher.Flux;

@Component
public class BatchFieldScriptProcessor {
    private static final Logger log = LoggerFactory.getLogger(BatchFieldScriptProcessor.class);

    @Autowired
    private ItemDataBundleLoader itemDataBundleLoader;

    @Autowired
    private ScriptCalculationService scriptCalculationService;

    /**
     * The Flux runs a fixed chain for each loaded map: the script, then the COUNT mapping, then
     * the item binding, then flattening. An empty stream ends up as a single BLANK value for the
     * item.
     */
    @Measurable(context = "#ctx", type = MeasuredTaskType.BATCH_CALCULATION_FIELD_PROCESSING, viewFieldName = "#viewField.label", viewFieldAggregation = "#viewField.aggregationType", itemName = "#item.name")
    public Flux<FieldValue> processBatchedCalculatedField(final Item item, final ViewField viewField,
                                                          final ViewRequest viewRequest,
                                                          final WindowedStreamStore windowedStreamStore,
                                                          final ViewContext ctx) {
        return itemDataBundleLoader.loadValues(viewField.getConditionFieldIds(), item, viewRequest, windowedStreamStore, ctx, viewField)
                .map(fieldToValuesMap -> {
                    boolean raw = viewRequest.getDateAggregationFields().stream()
                            .anyMatch(vf -> vf.getDateGrouping() == DateAggregationType.RAW);
                    // The script receives the date picker's range unit only when some date
                    // aggregation field is RAW; otherwise it receives the literal string "null"
                    // and not a null reference.
                    String groupBy = raw ? viewRequest.getDatePickerConfig().getRangeBy() : "null";

                    if(viewField.isCollectDebugDataSample()) {
                        for (Map.Entry<String, ViewField> entry : viewField.getConditionFieldIds().entrySet()) {
                            String conditionKey = entry.getKey();
                            ViewField conditionField = entry.getValue();
                            String pattern = conditionField.getStateConditionPattern();
                            // A condition key with no loaded values gives an empty sample list
                            // instead of failing.
                            List<Object> values = Optional.ofNullable(fieldToValuesMap.get(conditionKey))
                                    .stream()
                                    .flatMap(Collection::stream)
                                    .map(fieldValue -> new FieldDto(fieldValue.getTs(), fieldValue.getInnerValue()))
                                    .collect(Collectors.toList());
                            // The sample is capped per condition, so 250 loaded values are stored
                            // as the first 100.
                            if (values.size() > 100) {
                                values = values.subList(0, 100);
                            }
                            // Samples are keyed by the condition's pattern, so a later map emitted
                            // for the same field overwrites the earlier sample under the same
                            // pattern.
                            viewField.getDebugDataSample().put(pattern, values);
                        }
                    }

                    return scriptCalculationService.processBatchedScript(viewField,
                            viewField.getLabel(),
                            fieldToValuesMap,
                            viewField.getParsedCondition(),
                            Lists.newArrayList(viewField.getConditionFieldIds().keySet()),
                            viewRequest.getStartTs(viewField),
                            viewRequest.getEndTs(viewField),
                            groupBy);
                })
                .map(resultFieldValues -> {
                    // For COUNT, each script result becomes a NUMERIC 1 with the same timestamp,
                    // so downstream counting sees one unit per result no matter what the script
                    // returned.
                    if (viewField.getAggregationType() == FieldAggregation.COUNT) {
                        return resultFieldValues.stream().map(fv -> new FieldValue(item, FieldType.NUMERIC, 1, fv.getTs()))
                                .collect(Collectors.toList());
                    }
                    return resultFieldValues;
                })
                .doOnNext(fv -> {
                    // Each value is bound to this item alone, replacing whatever items the script
                    // or COUNT mapping put on it.
                    fv.forEach(f -> f.setItems(Collections.singleton(item)));
                })
                .flatMapIterable(l -> l)
                .defaultIfEmpty(new FieldValue(item, FieldType.BLANK, null));
    }
}
