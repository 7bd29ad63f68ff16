/*
 * Builds, for one item, a map from parameter name to the timestamp-sorted values of each parameter
 * view field that a parent view field depends on. Telemetry fields marked for state conditions are
 * loaded through ItemDataLoader, optionally enriched with predictions, and stripped of values
 * without a positive timestamp. Every other parameter is read as one value from the current row of
 * the windowed stream store, which must already hold it. The per-parameter fluxes are merged,
 * collected, grouped by parameter name, and each group is sorted by timestamp.
 */
package org.evriren.trendz.service.view.proto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldQueryType;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.measurement.Measurable;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.service.predict.PredictionService;
import org.evriren.trendz.service.view.ViewContext;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class ItemDataBundleLoader {

    private static final Logger log = LoggerFactory.getLogger(ItemDataBundleLoader.class);

    @Autowired
    private ItemDataLoader itemDataLoader;
    @Autowired
    private PredictionService predictionService;

    /**
     * The measurement expressions refer to the parameters ctx, parentField and item by name.
     */
    @Measurable(context = "#ctx",
            type = MeasuredTaskType.LOAD_DATA_BUNDLE,
            viewFieldName = "#parentField.label",
            viewFieldAggregation = "#parentField.aggregationType",
            itemName = "#item.name")
    public Mono<Map<String, List<FieldValue>>> loadValues(Map<String, ViewField> paramFields,
                                                          Item item,
                                                          ViewRequest viewRequest,
                                                          WindowedStreamStore windowedStreamStore,
                                                          ViewContext ctx,
                                                          ViewField parentField) {
        // Holds one flux per parameter; Flux.merge subscribes to all of them at once, so their
        // loads can overlap.
        final List<Flux<Pair<String, FieldValue>>> fluxList = new ArrayList<>();
        for (Map.Entry<String, ViewField> entry : paramFields.entrySet()) {
            String paramName = entry.getKey();
            ViewField viewField = entry.getValue();

            BusinessEntity businessEntity = ctx.getBusinessEntityMap().get(viewField.getBusinessEntityId());
            BusinessEntityField businessEntityField = ctx.getBusinessEntityFieldMap().get(viewField.getEntityFieldId());
            // A field is loaded here only when it is for a state condition and its entity field
            // queries telemetry; the entity field must be present in the context map for this
            // check.
            boolean isInnerLoadField = viewField.isForStateCondition()
                    && businessEntityField.getQuery().getQueryType() == FieldQueryType.TELEMETRY;

            Flux<Pair<String, FieldValue>> values;
            if (isInnerLoadField) {
                // The values are collected into one list so prediction sees the whole series, then
                // re-emitted; a value with timestamp 0 or below is dropped before it is tagged
                // with the parameter name.
                values = itemDataLoader.loadItemFieldValue(item, viewField, viewRequest,
                                windowedStreamStore, businessEntityField, businessEntity, ctx, -1L)
                        .collectList()
                        .map(l -> processPrediction(l, viewField, viewRequest, ctx))
                        .flatMapMany(Flux::fromIterable)
                        .filter(value -> value.getTs() > 0)
                        .map(value -> Pair.of(paramName, value));
            } else {
                // Fields not loaded here contribute exactly one value, and the lookup throws if
                // the current row does not hold it yet.
                FieldValue value = getValueFromStore(windowedStreamStore, viewField, item);
                values = Flux.just(Pair.of(paramName, value));
            }
            fluxList.add(values);
        }
        // Merged values arrive in completion order, so grouping by the left side rebuilds each
        // parameter's list; a parameter whose load emitted nothing gets no key in the map.
        return Flux.merge(fluxList).collectList()
                .map(allFieldValues -> allFieldValues
                        .stream()
                        .collect(Collectors
                                .groupingBy(Pair::getLeft,
                                        Collectors.mapping(Pair::getRight,
                                                Collectors.toList()))))
                .map(fieldToValuesMap -> {
                    // Each list is re-sorted ascending by timestamp, e.g. values at 300, 100, 200
                    // become 100, 200, 300.
                    fieldToValuesMap.values().forEach(list -> list.sort(Comparator.comparingLong(FieldValue::getTs)));
                    return fieldToValuesMap;
                });
    }

    /**
     * Looks up the current row's hidden values for the field's entity field id and returns the
     * first value whose items contain this item; only if none does, the first value containing the
     * item's parent.
     */
    private FieldValue getValueFromStore(WindowedStreamStore windowedStreamStore, ViewField viewField, Item item) {
        Row row = windowedStreamStore.getCurrentRow();
        List<AggregatedValue> rowFieldValues = row.getHiddenValues().get(viewField.getEntityFieldId());
        if (rowFieldValues != null) {
            for (AggregatedValue value : rowFieldValues) {
                boolean includesItem = value.getFieldValue().getItems().stream().anyMatch(i -> i.getId().equals(item.getId()));
                if (includesItem) {
                    return value.getFieldValue();
                }
            }
            for (AggregatedValue value : rowFieldValues) {
                // When no stored value was aggregated for the item itself, a value aggregated for
                // the item's parent matches, so child items reuse their parent's aggregated value.
                boolean includesParent = value.getFieldValue().getItems().stream().anyMatch(i -> i.getId().equals(item.getParentId()));
                if (includesParent) {
                    return value.getFieldValue();
                }
            }
        }
        // Reached when the row has no entry for the field or neither the item nor its parent
        // matches, so the field must be processed before fields that depend on it.
        throw new TrendzInternalException("Field was not processed yet " + viewField);
    }

    /**
     * Prediction is applied only to prediction-enabled, non-batch fields, and their values are
     * passed in ascending timestamp order; any other field gets its list back unchanged.
     */
    private List<FieldValue> processPrediction(List<FieldValue> original, ViewField viewField, ViewRequest request, ViewContext ctx) {
        if (viewField.isPredictionEnabled() && !viewField.isBatchCalculation()) {
            List<FieldValue> sortedValues = original.stream()
                    .sorted(Comparator.comparingLong(FieldValue::getTs))
                    .collect(Collectors.toList());
            return predictionService.enrichPrediction(viewField, sortedValues, request, ctx);
        } else {
            return original;
        }
    }
}
