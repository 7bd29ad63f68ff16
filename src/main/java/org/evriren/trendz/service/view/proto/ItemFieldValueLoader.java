/*
 * Loads field values for one item directly from source data, dispatching on the kind of view
 * field. State fields, batch calculated fields, anomaly fields and alarm fields go to their
 * processors; the rest are resolved from the entity field's query type, with entity id, name,
 * label and owner taken from the item itself and attributes and telemetry fetched through
 * TbFieldValueService. State fields with UNIQ aggregation read states already stored in the
 * context, while other state aggregations turn states from StateFieldProcessor into per-state
 * durations or a single count. The class extends ItemDataLoader, and its own loadItemFieldValue,
 * which has no methodId, is an overload rather than an override.
 */
package org.evriren.trendz.service.view.proto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.measurement.Measurable;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.service.alarmfield.AlarmFieldProcessor;
import org.evriren.trendz.service.anomalyfield.AnomalyFieldProcessor;
import org.evriren.trendz.service.provider.TbFieldValueService;
import org.evriren.trendz.service.script.calculatedfield.BatchFieldScriptProcessor;
import org.evriren.trendz.service.script.state.State;
import org.evriren.trendz.service.script.state.StateFieldProcessor;
import org.evriren.trendz.service.view.ViewContext;

import reactor.core.publisher.Flux;

@Component
public class ItemFieldValueLoader extends ItemDataLoader {

    private static final Logger log = LoggerFactory.getLogger(ItemFieldValueLoader.class);

    @Autowired
    private TbFieldValueService tbFieldValueService;
    @Autowired
    private StateFieldProcessor stateFieldProcessor;
    @Autowired
    private BatchFieldScriptProcessor batchFieldScriptProcessor;
    @Autowired
    private AnomalyFieldProcessor anomalyFieldProcessor;
    @Autowired
    private AlarmFieldProcessor alarmFieldProcessor;

    @Measurable(context = "#ctx",
            type = MeasuredTaskType.ITEM_LOAD_DATA_TB,
            viewFieldName = "#viewField.label",
            viewFieldAggregation = "#viewField.aggregationType",
            itemName = "#item.name")
    public Flux<FieldValue> loadItemFieldValue(Item item, ViewField viewField, ViewRequest viewRequest,
                                               WindowedStreamStore windowedStreamStore,
                                               BusinessEntityField entityField,
                                               BusinessEntity businessEntity,
                                               ViewContext ctx) {
        // The dispatch runs on subscription, and the order of checks decides overlaps: a state
        // field is handled as state even if it is also a batch calculated field, and a non-batch
        // calculated field falls through to loadValues.
        return Flux.just(new Object()).flatMap(o -> {
            if (isStateField(viewField)) {
                return processStateField(item, viewField, viewRequest, windowedStreamStore, entityField, businessEntity, ctx);
            } else if (isBatchCalculatedField(viewField)) {
                return processBatchCalculatedField(item, viewField, viewRequest, windowedStreamStore, entityField, businessEntity, ctx);
            } else if (isAnomalyField(viewField)) {
                return anomalyFieldProcessor.processField(item, viewField, viewRequest, ctx);
            } else if (isAlarmField(viewField)) {
                return alarmFieldProcessor.processField(item, viewField, viewRequest, windowedStreamStore, ctx);
            } else {
                return loadValues(item, viewField, viewRequest, windowedStreamStore, entityField, businessEntity, ctx);
            }
        });
    }

    private Flux<FieldValue> loadValues(Item item, ViewField viewField, ViewRequest viewRequest, WindowedStreamStore windowedStreamStore, BusinessEntityField entityField, BusinessEntity businessEntity, ViewContext ctx) {
        Flux<FieldValue> raw;
        // Needs a non-null entity field with a query; any query type not listed throws, naming the
        // entity field's type in the message.
        switch (entityField.getQuery().getQueryType()) {
            case ENTITY_ID:
                raw = valueOrAggregate(item, viewField, item.getId());
                break;
            case ENTITY_NAME:
                raw = valueOrAggregate(item, viewField, item.getName());
                break;
            case ENTITY_LABEL:
                raw = valueOrAggregate(item, viewField, item.getLabel());
                break;
            case OWNER:
                raw = valueOrAggregate(item, viewField, item.getOwnerId());
                break;
            case ATTRIBUTE:
                raw = tbFieldValueService.loadAttribute(ctx, item, viewField, entityField, businessEntity, ctx.getJwtToken());
                break;
            case TELEMETRY:
                raw = tbFieldValueService.loadTelemetry(item, viewField, viewRequest, entityField, businessEntity, windowedStreamStore, ctx);
                break;
            default:
                throw new TrendzInternalException("Unsupported entity Field type " + entityField.getType());
        }
        return raw;
    }

    /**
     * COUNT yields a NUMERIC 1 for the item instead of the value; every other aggregation yields
     * the value as a STRING, even when it is an id.
     */
    private Flux<FieldValue> valueOrAggregate(Item item, ViewField viewField, Object val) {
        if (viewField.getAggregationType() == FieldAggregation.COUNT) {
            return Flux.just(new FieldValue(item, FieldType.NUMERIC, 1));
        } else {
            return Flux.just(new FieldValue(item, FieldType.STRING, val));
        }
    }

    private Flux<FieldValue> processStateField(Item item, ViewField viewField, ViewRequest viewRequest, WindowedStreamStore windowedStreamStore, BusinessEntityField entityField, BusinessEntity businessEntity, ViewContext ctx) {
        // UNIQ does not call the state processor but reads the item's states from the context; a
        // missing or empty list yields one BLANK value flagged as a state.
        if (viewField.getAggregationType() == FieldAggregation.UNIQ) {
            List<State> states = ctx.getStatesByItem().get(item.getId());
            if (CollectionUtils.isEmpty(states)) {
                FieldValue blankState = new FieldValue(item, FieldType.BLANK, null);
                blankState.setState(true);
                return Flux.just(blankState);
            } else {
                List<FieldValue> values = states.stream().map(state -> {
                    // The text is the start and end dates rendered by Date.toString in the JVM's
                    // default zone, joined with " - ", and the State itself is kept as the inner
                    // object.
                    FieldValue fieldValue = new FieldValue(item, FieldType.STRING, new Date(state.getStartTs()) + " - " + new Date(state.getEndTs()));
                    fieldValue.setState(true);
                    fieldValue.setInnerObject(state);
                    return fieldValue;
                }).collect(Collectors.toList());
                return Flux.fromIterable(values);
            }
        } else {
            // If the conversion emits nothing, one BLANK state value is emitted instead; NONE
            // aggregation therefore yields only that placeholder, while COUNT with zero states
            // yields a numeric 0.
            Flux<State> states = stateFieldProcessor.processFieldStates(item, viewField, viewRequest, windowedStreamStore, ctx);
            FieldValue blankState = new FieldValue(item, FieldType.BLANK, null);
            blankState.setState(true);
            return statesToValue(states, item, viewField).defaultIfEmpty(blankState);
        }
    }

    private Flux<FieldValue> processBatchCalculatedField(Item item, ViewField viewField, ViewRequest viewRequest, WindowedStreamStore windowedStreamStore, BusinessEntityField entityField, BusinessEntity businessEntity, ViewContext ctx) {
        return batchFieldScriptProcessor.processBatchedCalculatedField(item, viewField, viewRequest, windowedStreamStore, ctx);
    }


    private boolean isStateField(ViewField viewField) {
        return viewField.isStateField();
    }

    private boolean isBatchCalculatedField(ViewField viewField) {
        return viewField.isCalculatedField() && viewField.isBatchCalculation();
    }

    private boolean isAnomalyField(ViewField viewField) {
        return viewField.isAnomalyField();
    }

    private boolean isAlarmField(ViewField viewField) {
        return viewField.isAlarmField();
    }

    /**
     * DURATION and DURATION_PERCENT both emit one duration per state, NONE emits nothing, COUNT
     * emits one NUMERIC value holding the number of states, and any other aggregation throws when
     * this method is called.
     */
    private Flux<FieldValue> statesToValue(Flux<State> states, Item item, ViewField viewField) {
        if (viewField.getAggregationType() == FieldAggregation.DURATION) {
            return states.collectList()
                    .map(values -> getStateDuration(values, item))
                    .flatMapIterable(l -> l);
        } else if (viewField.getAggregationType() == FieldAggregation.DURATION_PERCENT) {
            return states.collectList()
                    .map(values -> getStateDuration(values, item))
                    .flatMapIterable(l -> l);
        } else if (viewField.getAggregationType() == FieldAggregation.NONE) {
            return states.collectList()
                    .map(values -> new ArrayList<FieldValue>())
                    .flatMapIterable(l -> l);
        } else if (viewField.getAggregationType() == FieldAggregation.COUNT) {
            return states.collectList()
                    .map(values -> Collections.singletonList(new FieldValue(item, FieldType.NUMERIC, values.size())))
                    .flatMapIterable(l -> l);
        }
        throw new TrendzInternalException("not implemented");
    }

    private List<FieldValue> getStateDuration(List<State> states, Item item) {
        return states.stream().map(s -> {
            // Duration is end minus start in milliseconds as a double, stamped at the state's
            // start: a state from 1000 to 4000 gives 3000.0 with timestamp 1000.
            FieldValue fieldValue = new FieldValue(item, FieldType.NUMERIC, (double) s.getEndTs() - s.getStartTs());
            fieldValue.setState(true);
            fieldValue.setTs(s.getStartTs());
            fieldValue.setInnerObject(s);
            return fieldValue;
        }).collect(Collectors.toList());
    }


}
