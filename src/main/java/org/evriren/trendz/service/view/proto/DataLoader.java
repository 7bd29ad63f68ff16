/*
 * Loads the field values of one view field for a set of items as a stream of per-item lists.
 * loadData records the item count in the context and lets the telemetry cache preloader handle all
 * items before ItemDataLoader loads each one. Each item's values then have owner keys replaced by
 * names, their load time added to the context statistics and, when enabled, prediction values
 * added. The context is read for lookup maps and written with counts and timings.
 */
package org.evriren.trendz.service.view.proto;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldQueryType;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.measurement.Measurable;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.service.predict.PredictionService;
import org.evriren.trendz.service.stats.StatsCollector;
import org.evriren.trendz.service.view.ViewContext;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class DataLoader {

    private static final Logger log = LoggerFactory.getLogger(DataLoader.class);

    @Autowired
    private ItemDataLoader itemDataLoader;
    @Autowired
    private TelemetryCachePreloader telemetryCachePreloader;
    @Autowired
    private PredictionService predictionService;
    @Autowired
    private StatsCollector statsCollector;

    @Measurable(context = "#ctx", type = MeasuredTaskType.LOAD_DATA, viewFieldName = "#viewField.label", viewFieldAggregation = "#viewField.aggregationType")
    public Flux<List<FieldValue>> loadData(ViewField viewField, Set<Item> items, WindowedStreamStore windowedStreamStore,
                                           ViewRequest request, ViewContext ctx, long methodId) {
        BusinessEntity businessEntity = ctx.getBusinessEntityMap().get(viewField.getBusinessEntityId());
        BusinessEntityField entityField = ctx.getBusinessEntityFieldMap().get(viewField.getEntityFieldId());

        // The preloader runs once for the whole item set before any per-item load starts. Items
        // are then loaded with flatMap, so their loads may overlap and the per-item lists can
        // arrive in any order.
        return Mono.just(items)
                .doOnNext(l -> ctx.setFieldItemsCnt(viewField, l.size()))
                .flatMap(itemList -> telemetryCachePreloader.preloadCache(itemList, request, viewField, entityField, ctx))
                .flatMapIterable(l -> l)
                .flatMap(item -> loadItemValues(item, viewField, request, windowedStreamStore, entityField, businessEntity, ctx, methodId))
                .doOnNext(l -> ctx.setFieldValuesCnt(viewField, l.size()));
    }

    private Mono<List<FieldValue>> loadItemValues(Item item, ViewField viewField, ViewRequest request,
                                              WindowedStreamStore windowedStreamStore, BusinessEntityField entityField,
                                              BusinessEntity entity, ViewContext ctx, long methodId) {
        // The start time is taken when the Mono is built rather than when it is subscribed, so the
        // recorded time also includes owner mapping and any wait before subscription.
        long startTs = System.currentTimeMillis();
        return itemDataLoader.loadItemFieldValue(item, viewField, request, windowedStreamStore, entityField, entity, ctx, methodId)
                .collectList()
                .doOnNext(fieldValues -> {
                    fieldValues.forEach(fieldValue -> defineOwner(fieldValue, viewField, entityField, ctx));
                })
                .doOnNext(fieldValues -> ctx.getStats().getFieldValueLoadTime()
                                .computeIfAbsent(viewField, id -> new AtomicLong())
                                .addAndGet(System.currentTimeMillis() - startTs))
                .map(fieldValues -> processPrediction(fieldValues, viewField, request, ctx));
    }

    /**
     * Applies only to entity fields queried as OWNER and not aggregated as COUNT. The inner value
     * is used as a key and replaced in place by the name from the customer dictionary, falling
     * back to "Admin" when the key is null, absent or maps to a blank name.
     */
    private void defineOwner(FieldValue fieldValue, ViewField viewField, BusinessEntityField beField, ViewContext ctx) {
        if (beField != null
                && viewField.getAggregationType() != FieldAggregation.COUNT
                && beField.getQuery().getQueryType().equals(FieldQueryType.OWNER)) {
            String ownerName = "Admin";
            if(fieldValue.getInnerValue() != null && ctx.getCustomerDictionary().containsKey(fieldValue.getInnerValue())) {
                ownerName = ctx.getCustomerDictionary().get(fieldValue.getInnerValue());
                if(StringUtils.isBlank(ownerName)){
                    ownerName = "Admin";
                }
            }
            fieldValue.setInnerValue(ownerName);
        }
    }

    /**
     * Prediction is also skipped for batch calculations. Otherwise values are sorted by ascending
     * timestamp before the prediction service enriches them, and its list replaces the original.
     */
    private List<FieldValue> processPrediction(List<FieldValue> original, ViewField viewField, ViewRequest request, ViewContext ctx) {
        if (!viewField.isPredictionEnabled() || viewField.isBatchCalculation()) {
            return original;
        }
        List<FieldValue> sortedValues = original.stream()
                                                    .sorted(Comparator.comparingLong(FieldValue::getTs))
                                                    .collect(Collectors.toList());
        return predictionService.enrichPrediction(viewField, sortedValues, request, ctx);
    }

}
