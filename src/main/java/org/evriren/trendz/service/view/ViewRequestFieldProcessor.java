/*
 * Computes one field's value for one row of a view and writes it into that row, possibly splitting
 * the row into several. processNextField drives the work. It first gets the items of the field's
 * business entity: reused from the row, loaded from parent items already on the row, or loaded as
 * root items, with an optional bulk preload of related items. It then loads and aggregates their
 * data against the row's current grouping, built by buildCurrentGroup, and hands the aggregated
 * values to finishRowProcessing. Timings go into the shared ViewContext stats keyed by field, and
 * the task's cancel flag is checked after loading and again after aggregation.
 */
package org.evriren.trendz.service.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldQueryType;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.measurement.Measurable;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.domain.runtime.ViewTask;
import org.evriren.trendz.exception.AbortTaskException;
import org.evriren.trendz.service.provider.TbVersion;
import org.evriren.trendz.service.provider.TbVersionChecker;
import org.evriren.trendz.service.script.calculatedfield.CalculatedFieldProcessor;
import org.evriren.trendz.service.script.state.State;
import org.evriren.trendz.service.stats.StatsCollector;
import org.evriren.trendz.service.view.proto.AggregatedValue;
import org.evriren.trendz.service.view.proto.AggregationService;
import org.evriren.trendz.service.view.proto.DataLoader;
import org.evriren.trendz.service.view.proto.DateAggregationGroup;
import org.evriren.trendz.service.view.proto.FieldState;
import org.evriren.trendz.service.view.proto.FilterService;
import org.evriren.trendz.service.view.proto.Row;
import org.evriren.trendz.service.view.proto.RowBuilder;
import org.evriren.trendz.service.view.proto.ViewRequest;
import org.evriren.trendz.service.view.proto.WindowedStreamStore;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Service
public class ViewRequestFieldProcessor {

    @Autowired
    private ItemService itemService;

    @Autowired
    private DataLoader dataLoader;

    @Autowired
    private AggregationService aggregationService;

    @Autowired
    private FilterService filterService;

    @Autowired
    private StatsCollector statsCollector;

    @Autowired
    private TbVersionChecker tbVersionChecker;

    @Autowired
    private CalculatedFieldProcessor calculatedFieldProcessor;

    @Measurable(context = "#context",
                type = MeasuredTaskType.FIELD_PROCESSING,
                viewFieldName = "#viewField.label",
                viewFieldAggregation = "#viewField.aggregationType")
    public Mono<Boolean> processNextField(
            RowBuilder rowBuilder,
            Row row,
            ViewField viewField,
            ViewRequest request,
            ViewContext context,
            ViewTask viewTask) {
        // Each call takes the next number from a counter shared through the context, and this id
        // is passed to the loader and aggregator calls of this invocation.
        long methodId = context.getProcessFieldMethodIdCounter().addAndGet(1);
        AtomicLong startTs = new AtomicLong();
        AtomicLong processingStartTs = new AtomicLong();

        // Starting from a dummy element defers the work until subscription, so startTs marks when
        // processing actually begins rather than when the Mono was assembled.
        return Mono.just(new Object())
                    .doOnNext(o -> startTs.set(System.currentTimeMillis()))
                    .flatMap(o -> {
                        // Calculated fields that are not batch calculations skip item loading and
                        // data aggregation entirely; their values come straight from the
                        // calculated field processor, collected into the list that
                        // finishRowProcessing expects.
                        if (viewField.isCalculatedField() && !viewField.isBatchCalculation()) {
                            return calculatedFieldProcessor.processCalculatedField(row, viewField, request, context).collectList();
                        }
                        return Mono.just(o)
                                .flatMap(s -> loadItems(context, request, viewField, row, methodId))
                                .doOnNext(itemList -> {
                                    log.trace("Found [{}] items for field [{}]", itemList.size(), viewField.getLabel());
                                    // Items load time accumulates per field across every call for
                                    // the same field, measured from startTs to the moment the
                                    // items arrive.
                                    context
                                            .getStats()
                                            .getItemsLoadTime()
                                            .computeIfAbsent(viewField, id -> new AtomicLong())
                                            .addAndGet(System.currentTimeMillis() - startTs.get());
                                })
                                .doOnNext(itemList -> taskCancel(viewTask, viewField))
                                .flatMap(itemList -> {
                            // Marks the start of the load-and-aggregate phase, which is added to
                            // the stats once aggregation completes.
                            processingStartTs.set(System.currentTimeMillis());

                            // For a field whose relation is missing, no data is loaded; a single
                            // value with a null field value carrying all loaded items is returned,
                            // and the consistency check in finishRowProcessing lets it through for
                            // such fields.
                            if (viewField.isMissedRelationField()) {
                                return Mono.justOrEmpty(Collections.singletonList(new AggregatedValue(null, itemList)));
                            }

                            // The store holds the group keys and states already chosen on this
                            // row, so the data loader sees the row's current grouping.
                            WindowedStreamStore windowedStreamStore = buildCurrentGroup(row, request, context);

                            // Loaded data is collected whole before aggregation, which also
                            // receives the request's minimal date aggregation and its date
                            // aggregation fields.
                            return dataLoader.loadData(viewField, itemList, windowedStreamStore, request, context, methodId)
                                    .collectList()
                                    .flatMap(loadingData -> aggregationService.aggregate(loadingData, viewField,
                                            request.getMinimalDateAggregation(), request.getDateAggregationFields(),
                                                request, context, methodId));
                        });
                    })
                    .doOnNext(values -> {
                        context.getStats().getFieldValueLoadAndAggregateTime().computeIfAbsent(viewField, i -> new AtomicLong())
                                .addAndGet(System.currentTimeMillis() - processingStartTs.get());

                        // Checked again after aggregation so a cancelled task stops before the row
                        // is changed; taskCancel throws, ending this Mono with an error.
                        taskCancel(viewTask, viewField);
                        // Filtering and writing the values may add new rows to rowBuilder besides
                        // marking this row.
                        finishRowProcessing(values, viewField, row, rowBuilder, request, context);

                        // Total time runs from startTs, so it includes both item loading and the
                        // load-and-aggregate phase.
                        context.getStats().getTotalFieldProcessingTime().computeIfAbsent(viewField, id -> new AtomicLong())
                                .addAndGet(System.currentTimeMillis() - startTs.get());
                    })
                    .map(values -> true);
    }

    /**
     * Builds the grouping context for the data loader from fields already processed on this row.
     * Only UNIQ fields contribute: a processed state field adds its State object and, when
     * non-null, its group key, and a processed UNIQ alarm or telemetry field adds only its
     * non-null group key. Fields not yet processed and fields of other aggregation types are
     * skipped.
     */
    private WindowedStreamStore buildCurrentGroup(Row row, ViewRequest request, ViewContext ctx) {
        WindowedStreamStore windowedStore = new WindowedStreamStore();
        for (ViewField viewField : request.getFields()) {

            // State fields are handled here and never fall through to the alarm or telemetry check
            // below, even when their aggregation is not UNIQ.
            if (viewField.isStateField()) {
                FieldState fieldState = row.getFieldState(viewField);
                if (viewField.getAggregationType() == FieldAggregation.UNIQ && fieldState.isProcessed()) {
                    windowedStore.getCurrentStates().add((State) fieldState.getValue().getFieldValue().getInnerObject());
                    Object grKey = fieldState.getValue().getFieldValue().getInnerValue();
                    if (grKey != null) {
                        windowedStore.getGroupKeys().put(viewField, grKey);
                    }
                }
                continue;
            }
            // For a non-alarm field the business entity field is looked up in the context map and
            // its query type read directly.
            if (viewField.getAggregationType() == FieldAggregation.UNIQ && (viewField.isAlarmField() || ctx.getBusinessEntityFieldMap().get(viewField.getEntityFieldId()).getQuery().getQueryType() == FieldQueryType.TELEMETRY)) {
                FieldState fieldState = row.getFieldState(viewField);
                if (fieldState.isProcessed()) {
                    Object grKey = fieldState.getValue().getFieldValue().getInnerValue();
                    if (grKey != null) {
                        windowedStore.getGroupKeys().put(viewField, grKey);
                    }
                }
            }
        }
        windowedStore.setCurrentRow(row);
        return windowedStore;
    }

    /**
     * Items are resolved in three ways. Items of this business entity already stored on the row
     * are returned as is. Otherwise, when the entity has a parent, related items are loaded from
     * the parent items on the row of the nearest parent field; if it has no parent, the entity's
     * root items are loaded. In the last two cases preview requests keep only the first
     * getPreviewItemCount items, and the result is gathered into a HashSet, so equal items
     * collapse into one.
     */
    private Mono<Set<Item>> loadItems(ViewContext ctx, ViewRequest request, ViewField viewField, Row row, long methodId) {
        Optional<Set<Item>> optional = row.getEntityItems(viewField.getBusinessEntityId());
        if (optional.isPresent()) {
            return Mono.just(optional.get());
        } else {
            Optional<UUID> parentEntityId = ctx.findParentEntityId(viewField);
            Flux<Item> resultItems;

            if (parentEntityId.isPresent()) {
                Optional<ViewField> nearestParentField = ctx.findNearestParentField(parentEntityId.get(), viewField);
                // Relies on the nearest parent field having been processed before this one, so
                // that its items are already on the row.
                Set<Item> parentItems = row.getEntityItems(nearestParentField.get().getBusinessEntityId()).get();

                resultItems = itemService.loadRelated(ctx, viewField, request, Flux.fromIterable(parentItems), parentEntityId.get(),
                        viewField.getBusinessEntityId(), ctx.getJwtToken());
            } else {
                BusinessEntity businessEntity = ctx.getBusinessEntityMap().get(viewField.getBusinessEntityId());

                // Root items are collected into a list first so that related items of all roots
                // can be preloaded in one call; the preload result is discarded and the original
                // items are re-emitted one by one.
                resultItems = itemService.loadItems(businessEntity, viewField, request, ctx, ctx.getJwtToken())
                        .collectList()
                        //preload related
                        .flatMapMany(items -> preloadRelatedItems(ctx, request, items)
                                                .map(r -> items))
                        .flatMapIterable(l -> l);

            }

            // The limit applies before collecting, and take cancels the upstream once that many
            // items have arrived.
            if (request.isPreviewRequest()) {
                resultItems = resultItems.take(request.getPreviewItemCount());
            }

            return resultItems.collectList().map(HashSet::new);
        }
    }

    //put loaded items to ctx and resolve parent->child mapping
    private Mono<Boolean> preloadRelatedItems(ViewContext ctx, ViewRequest request, List<Item> rootItems) {
        // Preload runs only for a non-empty list of roots and when isRelatedItemsPreloadAllowed
        // holds; otherwise the context map is left untouched and false is emitted.
        if (CollectionUtils.isNotEmpty(rootItems) && isRelatedItemsPreloadAllowed(ctx)) {
            log.debug("Preload all related items for {} roots", rootItems.size());
            return itemService.loadAllMultiRootRelatedItems(ctx, request, rootItems, ctx.getJwtToken())
                    .collectList()
                    .doOnNext(allItems -> {
                        log.info("preloaded {} related items for {} roots", allItems.size(), rootItems.size());
                        // Related items are grouped by parent id, so items A and B under parent p1
                        // and C under p2 give {p1: {A, B}, p2: {C}}; this map replaces whatever
                        // mapping the context held before.
                        Map<UUID, Set<Item>> parentToChildMap = new ConcurrentHashMap<>();
                        allItems.forEach(item -> parentToChildMap.computeIfAbsent(item.getParentId(), id -> new HashSet<>()).add(item));

                        ctx.setParentToChildItemMap(parentToChildMap);
                    })
                    .map(i -> true);
        } else {
            return Mono.just(false);
        }
    }

    /**
     * Preload is allowed only when two conditions hold. The ordered fields must span more than one
     * business entity, counting distinct ids and ignoring null and EntityId.NULL_UUID, so fields
     * on entities X, X and Y count 2. The platform version reported for the token must also equal
     * one fixed string.
     */
    private boolean isRelatedItemsPreloadAllowed(ViewContext ctx) {
        long uniqBECount = ctx
                .getOrderedFields()
                .stream()
                .map(ViewField::getBusinessEntityId)
                .filter(Objects::nonNull)
                .filter(id -> !EntityId.NULL_UUID.equals(id))
                .distinct()
                .count();

        TbVersion tbVersion = tbVersionChecker.getVersion(ctx.getJwtToken());

        return uniqBECount > 1 && tbVersion.getVersion().equals("3.3.3x");
    }

    /**
     * Filters the aggregated values and writes the outcome into the row. Empty input gives a BLANK
     * value, and a hidden field merges all values into one. A visible field keeps the first value
     * on this row and adds a copy of the row for each further value.
     */
    private void finishRowProcessing(
            List<AggregatedValue> values,
            ViewField viewField,
            Row row,
            RowBuilder rowBuilder,
            ViewRequest request,
            ViewContext context
    ) {
        // The size before filtering tells apart a field that had no data at all from one whose
        // values the filter removed completely.
        int originalSize = values.size();

        // Filter options are loaded on every call, before filtering.
        filterService.loadFilterOptions(context, request);
        values = filterService.filterAggregatedValue(values, viewField, request, context);

        // No values even before filtering: the field gets a BLANK value with no items.
        if (CollectionUtils.isEmpty(values) && originalSize == 0) {
            AggregatedValue agValue = new AggregatedValue(new FieldValue((Item) null, FieldType.BLANK, null), Collections.emptySet());
            row.markAsProcessed(viewField, agValue);
        } else if (CollectionUtils.isNotEmpty(values)) {
            // Exactly one of these two must hold: all values carry date groups, or all carry a
            // field value. Both, a mix, or neither throws, except for fields with a missing
            // relation.
            boolean hasDateGroups = values.stream().allMatch(AggregatedValue::hasDateGroups);
            boolean singleValue = values.stream().allMatch(value -> value.getFieldValue() != null);

            if (singleValue == hasDateGroups && !viewField.isMissedRelationField()) {
                throw new IllegalStateException("Different aggregated values states!");
            }

            // A hidden field collapses into one value on this row and never creates new rows; the
            // unmerged values are kept in the row's hidden values under the entity field id.
            if (viewField.isHidden()) {
                if (singleValue) {
                    // For single values, the items and inner values of all values are merged into
                    // sets and typed by the entity field's type.
                    Set<Item> hiddenItems = values.stream().map(v -> v.getFieldValue().getItems()).flatMap(Collection::stream)
                            .collect(Collectors.toSet());
                    Set<Object> innerValues = values.stream().map(v -> v.getFieldValue().getInnerValue()).collect(Collectors.toSet());
                    FieldType type = context.getBusinessEntityFieldMap().get(viewField.getEntityFieldId()).getType();
                    row.markAsProcessed(viewField, new AggregatedValue(new FieldValue(hiddenItems, type, innerValues), hiddenItems));
                    row.getHiddenValues().put(viewField.getEntityFieldId(), values);
                }

                if (hasDateGroups) {
                    Set<Item> items = values.stream().map(AggregatedValue::getItems).flatMap(Collection::stream).collect(Collectors.toSet());
                    // For date groups, the groups of all values are merged into one map; on a
                    // repeated group the later value wins.
                    Map<DateAggregationGroup, FieldValue> dateGroups = new HashMap<>();
                    values.forEach(value -> dateGroups.putAll(value.getDateGroups()));
                    AggregatedValue aggregatedValue = new AggregatedValue(null, items, dateGroups);
                    row.markAsProcessed(viewField, aggregatedValue);
                    row.getHiddenValues().put(viewField.getEntityFieldId(), values);
                }

            } else {
                Iterator<AggregatedValue> iterator = values.iterator();
                AggregatedValue firstValue = iterator.next();

                // With three values, for example, the first stays on this row and two copies are
                // added, each marked with its own value; copies are taken before this row is
                // marked, so they start without this field's value.
                List<Row> newRows = new ArrayList<>(values.size());
                while (iterator.hasNext()) {
                    Row copy = row.copy();
                    AggregatedValue nextValue = iterator.next();
                    copy.markAsProcessed(viewField, nextValue);
                    // Hidden values are stored only when the field is bound to an entity field.
                    if (viewField.getEntityFieldId() != null) {
                        copy.getHiddenValues().put(viewField.getEntityFieldId(), Collections.singletonList(nextValue));
                    }
                    newRows.add(copy);
                }
                rowBuilder.addRows(newRows);
                if (viewField.getEntityFieldId() != null) {
                    row.getHiddenValues().put(viewField.getEntityFieldId(), Collections.singletonList(firstValue));
                }
                row.markAsProcessed(viewField, firstValue);
            }
        } else {
            // Filtering removed every value, so the hidden values get the empty list and the field
            // is marked BLANK with an empty item set.
            if (viewField.getEntityFieldId() != null) {
                row.getHiddenValues().put(viewField.getEntityFieldId(), values);
            }
            row.markAsProcessed(viewField, new AggregatedValue(new FieldValue(Collections.emptySet(), FieldType.BLANK, null), Collections.emptySet()));
        }
    }

    /**
     * Throws AbortTaskException when the task has been cancelled; ViewServiceImpl ends such a
     * build by logging a warning, without cancelling the task again.
     */
    private void taskCancel(ViewTask viewTask, ViewField viewField){
        if (viewTask.isCanceled()) {
            String abortMessage = "Task was cancelled, view config processing aborted, field = " + viewField.getLabel();
            log.info(abortMessage);
            throw new AbortTaskException();
        }
    }

}
