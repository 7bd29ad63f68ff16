/*
 * Produces the state intervals of one view field for one item. It builds the condition from the
 * field's condition inputs, loads their values as a stream of field-to-values maps, and hands each
 * map, together with the field's request range, to StateConditionService, flattening the resulting
 * lists into one stream. For fields without aggregation, each state is also recorded on the view
 * context as it is emitted.
 */
package org.evriren.trendz.service.script.state;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.measurement.Measurable;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.service.view.ViewContext;
import org.evriren.trendz.service.view.proto.ItemDataBundleLoader;
import org.evriren.trendz.service.view.proto.ViewRequest;
import org.evriren.trendz.service.view.proto.WindowedStreamStore;

import reactor.core.publisher.Flux;

@Component
public class StateFieldProcessor {
    private static final Logger log = LoggerFactory.getLogger(StateFieldProcessor.class);

    @Autowired
    private StateConditionService stateConditionService;
    @Autowired
    private ItemDataBundleLoader itemDataBundleLoader;

    @Measurable(context = "#ctx", type = MeasuredTaskType.STATE_FIELD_PROCESSING,
            viewFieldName = "#viewField.label", viewFieldAggregation = "#viewField.aggregationType", itemName = "#item.name")
    public Flux<State> processFieldStates(Item item, ViewField viewField, ViewRequest viewRequest, WindowedStreamStore windowedStreamStore, ViewContext ctx) {
        // Built once, before any value is loaded, and shared by every map the loader emits.
        StateCondition stateCondition = buildCondition(viewField, ctx);

        Flux<State> states = itemDataBundleLoader.loadValues(viewField.getConditionFieldIds(), item, viewRequest, windowedStreamStore, ctx, viewField)
                .flatMapIterable(fieldToValuesMap ->
                        stateConditionService.getStatesByCondition(viewField, fieldToValuesMap, viewRequest.getStartTs(viewField), viewRequest.getEndTs(viewField), stateCondition, viewField.isJsCode())
                );
        if (viewField.getAggregationType().equals(FieldAggregation.NONE)) {
            // doOnNext records states only while the returned stream is subscribed and emitting.
            states = states.doOnNext(s -> ctx.addState(s, item));
        }
        return states;
    }



    /**
     * Uses the condition field map's keys as parameter names and derives each type from the
     * referenced business entity field: NUMERIC to Double, STRING to String, DATE to Long and
     * BOOLEAN to Boolean; any other type leaves that slot null. Names and types share an index.
     */
    private StateCondition buildCondition(ViewField viewField, ViewContext ctx) {
        Set<String> keys = viewField.getConditionFieldIds().keySet();
        String[] parameterNames = new String[keys.size()];
        Class<?>[] parameterTypes = new Class[keys.size()];
        int i = 0;
        for (String key : keys) {
            parameterNames[i] = key;
            ViewField usedVF = viewField.getConditionFieldIds().get(key);
            BusinessEntityField businessEntityField = ctx.getBusinessEntityFieldMap().get(usedVF.getEntityFieldId());
            if (businessEntityField.getType().equals(FieldType.NUMERIC)) {
                parameterTypes[i] = Double.class;
            } else if (businessEntityField.getType().equals(FieldType.STRING)) {
                parameterTypes[i] = String.class;
            } else if (businessEntityField.getType().equals(FieldType.DATE)) {
                parameterTypes[i] = Long.class;
            } else if (businessEntityField.getType().equals(FieldType.BOOLEAN)) {
                parameterTypes[i] = Boolean.class;
            }
            i++;
        }
        
        // The field label becomes the state name, so matched states carry the label as their
        // value.
        return new StateCondition(viewField.getParsedCondition(), parameterNames, parameterTypes, viewField.getLabel());
    }
}
