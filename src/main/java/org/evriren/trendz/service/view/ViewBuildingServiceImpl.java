/*
 * Turns a view configuration into a ViewReport, deferred inside a Mono so the work runs on
 * subscription. buildView first snaps the request's time ranges to aggregation boundaries and
 * returns a cached report when cachedViewService has one. Otherwise it builds a ViewContext
 * through initContext, which validates fields, adds missed relation fields, loads the customer
 * dictionary when needed, chooses and checks the root entity and sets the stream-processing flag.
 * processViewRequest then keeps handing each row's next unprocessed field to
 * viewRequestFieldProcessor until no row has one left, and the row builder's rows, time events,
 * states, filter options and debug data are packed into the report and cached. The ViewRequest and
 * ViewContext are mutable and shared by every step, so the order of calls in buildView and
 * initContext matters.
 */
package org.evriren.trendz.service.view;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldQueryType;
import org.evriren.trendz.domain.definition.entity.relation.RelationGraph;
import org.evriren.trendz.domain.definition.entity.relation.RelationUtils;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.measurement.Measurable;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.measurement.MeasurementParameters;
import org.evriren.trendz.domain.measurement.MeasurementReport;
import org.evriren.trendz.domain.measurement.MeasurementService;
import org.evriren.trendz.domain.runtime.DataRow;
import org.evriren.trendz.domain.runtime.FieldFilterOption;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.TimeEvent;
import org.evriren.trendz.domain.runtime.ViewReport;
import org.evriren.trendz.domain.runtime.ViewTask;
import org.evriren.trendz.exception.BadConfiguredTaskException;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.service.definition.BusinessEntityService;
import org.evriren.trendz.service.definition.RelationGraphService;
import org.evriren.trendz.service.provider.TbCustomerRelationService;
import org.evriren.trendz.service.provider.tb3.FilterOptionTask;
import org.evriren.trendz.service.script.StateConditionParser;
import org.evriren.trendz.service.script.calculatedfield.MyCustomLogger;
import org.evriren.trendz.service.script.state.State;
import org.evriren.trendz.service.stats.StatsCollector;
import org.evriren.trendz.service.stats.TickType;
import org.evriren.trendz.service.view.proto.FillGapSettings;
import org.evriren.trendz.service.view.proto.LoadFieldOrderer;
import org.evriren.trendz.service.view.proto.RequestStats;
import org.evriren.trendz.service.view.proto.Row;
import org.evriren.trendz.service.view.proto.RowBuilder;
import org.evriren.trendz.service.view.proto.ViewRequest;

import reactor.core.publisher.Mono;

/**
 * Spring service bean; its collaborators are field-injected, and it keeps no per-request state of
 * its own, since everything for one build lives in the ViewRequest and ViewContext it creates.
 */
@Service
public class ViewBuildingServiceImpl implements ViewBuildingService {

    private static final Logger log = LoggerFactory.getLogger(ViewBuildingServiceImpl.class);

    @Autowired
    private LoadFieldOrderer loadFieldOrderer;

    @Autowired
    private ViewTaskCache viewTaskCache;

    @Autowired
    private BusinessEntityService businessEntityService;

    @Autowired
    private RelationGraphService relationGraphService;

    @Autowired
    private StateConditionParser stateConditionParser;

    @Autowired
    private CachedViewService cachedViewService;

    @Autowired
    private ViewRequestFieldProcessor viewRequestFieldProcessor;

    @Autowired
    private TbCustomerRelationService tbCustomerRelationService;

    @Autowired
    private StatsCollector statsCollector;

    @Autowired
    private MeasurementService measurementService;

    /**
     * Holds per-field script debug logs keyed by each view field's script debug log value;
     * buildView reads them and then clears them.
     */
    @Autowired
    private MyCustomLogger customLogger;

    /**
     * The measurementReport expression in the annotation refers to the parameter of the same name.
     * Nothing runs until the returned Mono is subscribed, because all the work sits inside the
     * flatMap of Mono.just.
     */
    @Measurable(type = MeasuredTaskType.BUILD_VIEW, context = "", measurementReport = "#measurementReport")
    @Override
    public Mono<ViewReport> buildView(ViewConfig config, ViewTask viewTask, TenantId tenantId,
                                      String jwtToken, MeasurementReport measurementReport) {
        return Mono.just(new Object()).flatMap(o -> {
            RequestStats stats = new RequestStats();
            // Stats timestamps are taken along the way: submit here, init finish after ordering,
            // finish after caching; printDebug reports them only at debug level.
            stats.setSubmitTs(System.currentTimeMillis());

            ViewRequest request = new ViewRequest(config);

            // A null view field makes the method truncate the request-wide range; each field with
            // its own local time range is then truncated separately on that range.
            checkNeedTruncateRequestTimeRanges(request, null);
            request.getFields().forEach(viewField -> {
                if (viewField.getLocalTimeRange() != null) {
                    checkNeedTruncateRequestTimeRanges(request, viewField);
                }
            });

            // A cache hit returns at once, so none of the steps below (state parsing, context,
            // field processing, option updates, measurement counts) run for it.
            Optional<ViewReport> optional = cachedViewService.getFromCache(config, tenantId, jwtToken);

            // Use cached view
            if (optional.isPresent()) {
                log.info("Reuse ViewResult from Report Cache for task, ID: {}", viewTask.getId());
                return Mono.just(optional.get());
            }

            // Runs before initContext so the request is already prepared when it is validated and
            // its root is chosen.
            stateConditionParser.parse(request, tenantId);

            ViewContext ctx = initContext(request, tenantId, jwtToken, stats);
            ctx.setStats(stats);
            ctx.setMeasurementReport(measurementReport);

            // Ordered fields are stored on the context because processViewRequest seeds the first
            // row from them and updateFieldOptions looks up view fields by id in them.
            List<ViewField> orderedFields = loadFieldOrderer.order(request, ctx);
            ctx.setOrderedFields(orderedFields);

            stats.setInitFinishTs(System.currentTimeMillis());

            // processViewRequest blocks inside its own map on each field, so this chain completes
            // only after every row has been fully processed.
            return Mono.just(new Object())
                    .flatMap(ignored -> processViewRequest(request, ctx, viewTask))
                    .map(processed -> {
                        if (viewTask.isCanceled()) {
                            log.info("Task was cancelled, view config processing aborted.");
                            return null;
                        }
                        // Blank fields are filtered before build so the built rows reflect the
                        // filtered request.
                        ctx.getRowBuilder().filterBlankFields(request);
                        List<DataRow> rows = ctx.getRowBuilder().build(request, ctx);

                        List<TimeEvent> events = Lists.newArrayList();
                        // Each value of a time-event field becomes one TimeEvent keyed by the
                        // field's UUID and named after the value's first item; a value must
                        // therefore carry at least one item, or next() throws
                        // NoSuchElementException.
                        for (Map.Entry<UUID, List<FieldValue>> entry : ctx.getTimeEventFields().entrySet()) {
                            events.addAll(entry.getValue().stream().map(fv ->
                                            new TimeEvent(entry.getKey(), fv.getTs(), fv.getInnerValue(), fv.getItems().iterator().next().getName()))
                                    .collect(Collectors.toList()));
                        }

                        // Runs after the rows are built; it blocks until every started
                        // filter-option task has counted down its latch.
                        updateFieldOptions(ctx, stats, measurementReport);

                        // Logs are read and then cleared so a later build of the same field starts
                        // with an empty log. Collectors.toMap throws IllegalStateException if two
                        // fields share an id.
                        Map<UUID, List<String>> viewFieldIdToLogsMap = request.getAllFields().stream()
                                .filter(viewField -> viewField.getScriptDebugLog() != null)
                                .map(viewField -> {
                                    List<String> logList = customLogger.getLog(viewField.getScriptDebugLog());
                                    customLogger.clearLog(viewField.getScriptDebugLog());
                                    return Pair.of(viewField.getId(), logList);
                                })
                                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));

                        // Only calculated fields with sample collection enabled are reported.
                        // Their samples are never null here because validateRequest gave every
                        // field an empty map, which matters since toMap rejects null values.
                        Map<UUID, Map<String, List<Object>>> viewFieldIdToDebugDataMap = request.getFields().stream()
                                .filter(vf -> vf.isCalculatedField() && vf.isCollectDebugDataSample())
                                .map(viewField -> Pair.of(viewField.getId(), viewField.getDebugDataSample()))
                                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));

                        // States of all keys are flattened into one list in the map's iteration
                        // order.
                        List<State> states = ctx.getComputedStates().values().stream()
                                .flatMap(Collection::stream)
                                .collect(Collectors.toList());

                        ViewReport viewReport = new ViewReport(rows, events, states, ctx.getFieldFilterOptions(),
                                ctx.getMaxRealTs(), viewFieldIdToLogsMap, viewFieldIdToDebugDataMap);
                        // The report is stored under the same config, tenant and token that the
                        // lookup above uses, so an identical later request reuses it.
                        cachedViewService.cacheReport(config, tenantId, jwtToken, viewReport);
                        stats.setFinishTs(System.currentTimeMillis());
                        if (log.isDebugEnabled()) {
                            ctx.getStats().printDebug(ctx);
                            statsCollector.logRequestStats();
                        }

                        measurementReport.setFieldKeyToItemsCnt(ctx.getFieldKeyToItemsCnt());
                        measurementReport.setFieldKeyToValuesCnt(ctx.getFieldKeyToValuesCnt());
                        return viewReport;
                    });
        });
    }

    /**
     * Waits for the asynchronous filter-option loading and merges the options it found into the
     * stored business entity fields, saving each changed entity. The work is wrapped in a Supplier
     * and handed to measurementService under WAIT_FILTER_LOADING.
     */
    private void updateFieldOptions(ViewContext ctx, RequestStats stats, MeasurementReport measurementReport) {
        Supplier<Boolean> action = () -> { // Checking option result and save it to DB
            final long filterWaitStartTs = System.currentTimeMillis();
            for (FilterOptionTask optionTask : ctx.getFieldFilterOptionTasks()) {
                // Only tasks whose started flag is set are awaited; tasks never started are not
                // waited for. An interrupt while waiting becomes a TrendzInternalException.
                if (optionTask.getStarted().get()) {
                    try {
                        optionTask.getLatch().await();
                    } catch (InterruptedException e) {
                        throw new TrendzInternalException("Countdown latch await error: ", e);
                    }
                }
            }
            // With no options at all it returns false and does not record filterOptionsWaitTime.
            if (ctx.getFieldFilterOptions().isEmpty()) {
                return false;
            }
            List<BusinessEntity> allEntities = businessEntityService.getAllEntities(ctx.getTenantId());
            // Both maps are built with toMap, so a duplicate entity id or entity field id among
            // the tenant's entities throws IllegalStateException.
            Map<UUID, BusinessEntity> entityMap = allEntities.stream()
                    .collect(Collectors.toMap(BusinessEntity::getId, f -> f));
            Map<UUID, BusinessEntityField> fieldMap = allEntities.stream()
                    .flatMap(be -> be.getFields().stream())
                    .collect(Collectors.toMap(BusinessEntityField::getId, f -> f));
            Map<UUID, ViewField> viewFieldMap = ctx.getOrderedFields().stream()
                    .collect(Collectors.toMap(ViewField::getId, f -> f));
            List<BusinessEntity> changedEntities = Lists.newArrayList();
            for (FieldFilterOption fieldOptions : ctx.getFieldFilterOptions()) {
                // An option list with nothing in it cannot change a field, so it is skipped before
                // any lookups.
                if (fieldOptions.getOptions().isEmpty()) {
                    continue;
                }
                UUID viewFieldId = fieldOptions.getViewFieldId();
                ViewField viewField = viewFieldMap.get(viewFieldId);
                UUID entityFieldId = viewField.getEntityFieldId();
                BusinessEntityField entityField = fieldMap.get(entityFieldId);
                // Options are routed from the view field to its entity field; view fields whose
                // entity field is not among the tenant's fields are skipped.
                if (entityField == null) {
                    continue;
                }
                Set<String> oldOptions = entityField.getOptions();
                if (oldOptions == null) {
                    oldOptions = Sets.newHashSet();
                }
                Set<String> mergedOptions = Sets.newHashSet(oldOptions);
                mergedOptions.addAll(fieldOptions.getOptions());
                // Options grow only while the stored set has fewer than 100 entries and the merge
                // added something. Example: 98 stored plus 5 new distinct values gives 103, so the
                // field keeps 100 of them, picked in hash-set iteration order; a field already
                // holding 100 is never updated, and new values all already stored leave the sizes
                // equal and skip it.
                if (oldOptions.size() != mergedOptions.size() && oldOptions.size() < 100) { //options changed.
                    entityField.setOptions(Sets.newHashSet(Iterables.limit(mergedOptions, 100)));
                    // The same entity object can be added once per changed field; the HashSet
                    // below collapses these so each entity is saved once.
                    changedEntities.add(entityMap.get(entityField.getBusinessEntityId()));
                }
            }
            if (!changedEntities.isEmpty()) {
                for (BusinessEntity entity : Sets.newHashSet(changedEntities)) {
                    businessEntityService.save(ctx.getTenantId(), entity);
                }
            }
            // The measured wait covers the latch waits, the merging and the saves.
            stats.setFilterOptionsWaitTime(System.currentTimeMillis() - filterWaitStartTs);
            return true;
        };
        measurementService.performWithMeasurement(action, measurementReport, MeasuredTaskType.WAIT_FILTER_LOADING, new MeasurementParameters());
    }

    /**
     * Drives field processing to completion: it seeds a RowBuilder with one row of all ordered
     * fields and stores it on the context, where the field processor and buildView use it. Work
     * happens on subscription and each field is processed synchronously through block().
     */
    private Mono<Boolean> processViewRequest(ViewRequest request, ViewContext ctx, ViewTask viewTask) {
        Row firstRow = new Row(ctx.getOrderedFields());

        RowBuilder rowBuilder = new RowBuilder(firstRow);
        ctx.setRowBuilder(rowBuilder);

        return Mono.just(new Object()).map(o -> {
            long startTs = System.currentTimeMillis();

            // Starting with true guarantees at least one pass even when the first row has nothing
            // to process.
            boolean modified = true;
            // The loop stops only after a pass in which no row had a field left. A row with
            // remaining fields keeps the loop going.
            while (modified) {
                modified = false;
                List<Row> rows = rowBuilder.getAllRows();
                // mainIterations is incremented only after the loop, so within one call every pass
                // writes under the same key and the entry ends with the row count seen at the
                // start of the last pass.
                ctx.getStats().getRowsAfterIteration().put(ctx.getStats().getMainIterations().get(), rows.size());
                for (Row row : rows) {
                    // Each pass advances every row by at most one field, so rows move forward in
                    // step with each other.
                    Optional<ViewField> unprocessedFieldOptional = row.getNextUnprocessed();
                    if (unprocessedFieldOptional.isPresent()) {
                        ViewField unprocessedField = unprocessedFieldOptional.get();
                        // Cancellation is checked only when a field is about to be processed;
                        // throwing here ends the Mono with an error instead of returning a partial
                        // result.
                        if (viewTask.isCanceled()) {
                            throw new BadConfiguredTaskException("Task was cancelled, view config processing aborted" + unprocessedField.getLabel());
                        }
                        // block() makes each field finish before the next row is looked at.
                        viewRequestFieldProcessor.processNextField(rowBuilder, row, unprocessedField, request, ctx, viewTask).block();
                        modified = true;
                    } else {
                        continue;
                    }
                }
            }
            // One tick covers the whole loop, not a single field.
            statsCollector.tick("viewFieldProcessed", startTs, System.currentTimeMillis(), TickType.VIEW_FIELD_TICK);
            int iteration = ctx.getStats().getMainIterations().incrementAndGet();
            log.debug("Row {} finished. Current rows size {}", iteration, rowBuilder.getAllRows().size());
            ctx.getStats().getIterationDuration().put(iteration, System.currentTimeMillis() - startTs);
            return true;
        });
    }

    /**
     * Prepares the request and builds the context in a fixed order: validation runs before missed
     * relation fields are added, so those synthetic fields are never validated, and the root is
     * chosen after them. addMissedRelationFields therefore sees only the root id that came with
     * the config, which may still be null.
     */
    private ViewContext initContext(ViewRequest request, TenantId tenantId, String jwtToken, RequestStats stats) {
        RelationGraph relationGraph = relationGraphService.getRelationGraph(tenantId, request);

        List<BusinessEntity> allEntities = businessEntityService.getAllEntities(tenantId);
        validateRequest(request, allEntities);
        addMissedRelationFields(request, relationGraph);
        ViewContext ctx = new ViewContext(allEntities, relationGraph, tenantId, jwtToken);

        // The filters drop fields that have no business entity field behind them, since only plain
        // entity fields can be looked up in the context's field map; one OWNER query among the
        // rest switches owner loading on.
        boolean withOwner = request.getFields().stream()
                .filter(f -> !f.isMissedRelationField())
                .filter(f -> !f.isStateField())
                .filter(f -> !f.isAnomalyField())
                .filter(f -> !f.isAlarmField())
                .filter(f -> !f.isCalculatedField())
                .anyMatch(f -> ctx.getBusinessEntityFieldMap().get(f.getEntityFieldId()).getQuery().getQueryType()
                        .equals(FieldQueryType.OWNER));
        if (withOwner) {
            request.setOwnerRequired(true);
            long startTs = System.currentTimeMillis();
            // The customer dictionary is fetched with the caller's token only when an owner field
            // is present, and its load time is recorded in the stats.
            ctx.getCustomerDictionary().putAll(tbCustomerRelationService.getCustomerDictionary(jwtToken));
            stats.setCustomerDictionaryLoadTime(System.currentTimeMillis() - startTs);
        }

        if (request.isCacheRequired()) {
            request.setCacheItemTelemetry(true);
            log.debug("Telemetry cache enabled");
        }

        initAndValidateRoot(request, relationGraph, ctx);

        // Computed last because it reads the context's entity field map and the request's fields,
        // including the missed relation fields added above.
        boolean streamProcessingEnabled = defineStreamProcessing(request, ctx);
        request.setStreamProcessingEnabled(streamProcessingEnabled);

        return ctx;
    }

    /**
     * Returns true at the first rule that matches: raw data loading is on, the minimal date
     * aggregation is not loadable, any field has prediction or fill-gap enabled, a telemetry field
     * uses UNIQ, more than one alarm field exists, or a delta field is present with no minimal
     * date aggregation. Example: two alarm fields give true, one alarm field alone gives false.
     */
    private boolean defineStreamProcessing(ViewRequest request, ViewContext ctx) {
        JsonNode rawDataLoadingNode = request.getSettings().get("rawDataLoading");
        // JsonNode.booleanValue is false for non-boolean nodes, so a setting given as the string
        // "true" does not enable raw loading.
        boolean rawDataLoading = rawDataLoadingNode != null && rawDataLoadingNode.booleanValue() ? true : false;
        if (rawDataLoading) {
            return true;
        }
        if (DateAggregationType.isNotLoadableAggregationType(request.getMinimalDateAggregation())) {
            return true;
        }
        for (ViewField viewField : request.getFields()) {
            if (viewField.isPredictionEnabled()) {
                return true;
            }
            if (viewField.getFillGapSettings() != null && viewField.getFillGapSettings().isEnableFillGap()) {
                return true;
            }

            BusinessEntityField entityField = ctx.getBusinessEntityFieldMap().get(viewField.getEntityFieldId());

            // Fields with no entity field in the map, such as missed relation or calculated
            // fields, are skipped by the null check.
            if (entityField != null && entityField.getQuery().getQueryType() == FieldQueryType.TELEMETRY) {
                if (viewField.getAggregationType() == FieldAggregation.UNIQ) {
                    return true;
                }
            }
        }

        long alarmFields = request.getFields().stream().filter(ViewField::isAlarmField).count();
        if (alarmFields > 1) {
            return true;
        }

        // Delta is checked on getAllFields, while the alarm count above uses getFields only.
        boolean hasDelta = request.getAllFields().stream().anyMatch(ViewField::isUseDelta);
        if (hasDelta && request.getMinimalDateAggregation() == null) {
            return true;
        }

        return false;
    }

    /**
     * Rejects anomaly fields without a model, picks a root when the config gives none, then checks
     * that every entity used by the fields is reachable from the root in the relation graph.
     */
    private void initAndValidateRoot(ViewRequest request, RelationGraph relationGraph, ViewContext ctx) {
        Optional<ViewField> anomalyFieldWithEmptyBeId = request.getAnomalyFields().stream()
                .filter(f -> f.getBusinessEntityId() == null)
                .findAny();
        if (anomalyFieldWithEmptyBeId.isPresent()) {
            String label = anomalyFieldWithEmptyBeId.get().getLabel();
            throw new BadConfiguredTaskException("Anomaly field has not selected model: " + label);
        }

        if (request.getRootEntityId() == null) {
            // Batch-calculated fields count toward an entity's field list, other calculated fields
            // do not. groupingBy cannot take null keys; validateRequest has already rejected
            // non-virtual-date fields of this kind with no entity id.
            Map<UUID, List<ViewField>> entityIdToViewFieldsMap = request.getFields().stream()
                    .filter(f -> !f.isCalculatedField() || f.isBatchCalculation())
                    .collect(Collectors.groupingBy(ViewField::getBusinessEntityId));

            // An entity with at least one telemetry field lands here and is excluded from the
            // attribute set below even if it also has attribute fields. Example: an entity with a
            // temperature telemetry field and a name attribute is not a first- or second-round
            // candidate.
            Set<UUID> entitiesIdsWithPureTelemetry = request.getFields().stream()
                    .filter(f -> !f.isMissedRelationField())
                    .filter(f -> !f.isAnomalyField())
                    .filter(f -> !f.isAlarmField())
                    .filter(f -> !f.isStateField())
                    .filter(f -> !f.isCalculatedField())
                    .filter(f -> (ctx.getBusinessEntityFieldMap().get(f.getEntityFieldId())
                            .getQuery().getQueryType() == FieldQueryType.TELEMETRY))
                    .map(ViewField::getBusinessEntityId)
                    .collect(Collectors.toSet());

            Set<UUID> entitiesIdsWithAttributes = request.getFields().stream()
                    .filter(f -> !f.isMissedRelationField())
                    .filter(f -> !f.isAnomalyField())
                    .filter(f -> !f.isAlarmField())
                    .filter(f -> !f.isStateField())
                    .filter(f -> !f.isCalculatedField())
                    .map(ViewField::getBusinessEntityId)
                    .filter(businessEntityId -> !entitiesIdsWithPureTelemetry.contains(businessEntityId))
                    .collect(Collectors.toSet());

            Set<FieldAggregation> simpleAggregations = Sets.newHashSet(FieldAggregation.UNIQ,
                    FieldAggregation.NONE, FieldAggregation.LATEST);

            // First round: attribute-only entities whose every view field has the runtime filter
            // enabled and a UNIQ, NONE or LATEST aggregation.
            Set<UUID> entityIds = entitiesIdsWithAttributes.stream()
                    .filter(id -> entityIdToViewFieldsMap.get(id).stream()
                            .allMatch(vf -> vf.isEnableRuntimeFilter() && simpleAggregations.contains(vf.getAggregationType())))
                    .collect(Collectors.toSet());

            if (entityIds.isEmpty()) {
                // Second round drops the runtime-filter requirement but still needs simple
                // aggregations on every field.
                entityIds = entitiesIdsWithAttributes.stream()
                        .filter(id -> entityIdToViewFieldsMap.get(id).stream()
                                .allMatch(vf -> simpleAggregations.contains(vf.getAggregationType())))
                        .collect(Collectors.toSet());
            }

            if (entityIds.isEmpty()) {
                // Third round accepts the entity of any non-state, non-calculated field, telemetry
                // and missed relation entities included.
                entityIds = request.getFields().stream()
                        .filter(f -> !f.isStateField())
                        .filter(f -> !f.isCalculatedField())
                        .map(ViewField::getBusinessEntityId)
                        .collect(Collectors.toSet());
            }

            if (entityIds.isEmpty()) {
                boolean isThereSimpleCalculatedFields = request.getFields().stream()
                        .anyMatch(f -> f.isCalculatedField() && !f.isBatchCalculation());
                // With no candidate entities, a request is accepted only if it holds simple
                // (non-batch) calculated fields, which then run against the NULL_UUID stub root.
                if (!isThereSimpleCalculatedFields) {
                    throw new BadConfiguredTaskException(
                            "There is no field with any relation to business entities, needed items can not be defined.");
                }
                request.setRootEntityId(EntityId.NULL_UUID);
                log.info("Set default is NULL_ID (stub for simple calculated fields)");
            } else {
                // RelationUtils picks the root among the candidates; the name lookup after it is
                // used only for the log line.
                UUID defaultRootId = RelationUtils.findDefaultRoot(relationGraph, entityIds);
                request.setRootEntityId(defaultRootId);
                BusinessEntity businessEntity = businessEntityService.findEntityById(ctx.getTenantId(), defaultRootId);
                log.info("Set default root {}", businessEntity.getName());
            }
        }
        // The reachability check needs at least two distinct real entities; the null and NULL_UUID
        // stub ids are excluded first.
        Set<UUID> entityIds = request.getFields().stream()
                .map(ViewField::getBusinessEntityId)
                .filter(Objects::nonNull)
                .filter(id -> !EntityId.NULL_UUID.equals(id))
                .collect(Collectors.toSet());
        if (entityIds.size() > 1) {
            // Distances are written onto the shared relation graph's nodes; a node still at
            // Integer.MAX_VALUE was not reached from the root.
            RelationUtils.calculateShortestPathFromSource(relationGraph.getNodeById(request.getRootEntityId()));

            for (UUID entityId : entityIds) {
                if (relationGraph.getNodeById(entityId).getDistance() == Integer.MAX_VALUE) {
                    String currentEntityName = businessEntityService.findEntityById(ctx.getTenantId(), entityId).getName();
                    String rootEntityName = businessEntityService.findEntityById(ctx.getTenantId(), request.getRootEntityId()).getName();
                    String msg = "Entity " + currentEntityName + " is not connected with the root: " + rootEntityName;
                    log.error(msg);
                    throw new BadConfiguredTaskException(msg);
                }
            }
        }
    }

    /**
     * For each node that RelationUtils reports as missing between the fields' entities and the
     * root, appends a synthetic field with a fresh time-based id, the missed-relation flag, that
     * entity's id and the node's entity name as label. Later steps exclude these fields from
     * owner, telemetry and attribute checks by that flag.
     */
    private void addMissedRelationFields(ViewRequest request, RelationGraph relationGraph) {
        Set<UUID> entityIds = request.getFields().stream()
                .filter(f -> !f.isStateField())
                .filter(f -> !f.isCalculatedField())
                .map(ViewField::getBusinessEntityId)
                .collect(Collectors.toSet());
        Set<UUID> missedIds = RelationUtils.findMissedNodes(relationGraph, entityIds, request.getRootEntityId());
        if (!missedIds.isEmpty()) {
            for (UUID missedId : missedIds) {
                ViewField missedField = new ViewField();
                missedField.setId(TimeStampUUIDGenerator.generateId());
                missedField.setMissedRelationField(true);
                missedField.setBusinessEntityId(missedId);
                missedField.setLabel(relationGraph.getNodeById(missedId).getEntityName());
                request.getFields().add(missedField);
                log.debug("Add missed entity {} {}", missedId, relationGraph.getNodeById(missedId).getEntityName());
            }
        }
    }

    /**
     * Enforces three rules and fills one default: every plain field's entity field must exist
     * among the tenant's entities, non-virtual-date fields must have an entity unless they are
     * non-batch calculated fields, and enabled fill-gap settings need a strategy and a time unit.
     * Finally each field gets a debug sample map.
     */
    private void validateRequest(ViewRequest request, List<BusinessEntity> allEntities) {
        Set<UUID> fieldIds = request.getFields().stream()
                .filter(f -> !f.isVirtualDateField())
                .filter(f -> !f.isStateField())
                .filter(f -> !f.isAnomalyField())
                .filter(f -> !f.isAlarmField())
                .filter(f -> !f.isCalculatedField())
                .map(ViewField::getEntityFieldId)
                .collect(Collectors.toSet());

        Set<UUID> knownFieldIds = allEntities.stream()
                .map(BusinessEntity::getFields)
                .flatMap(Collection::stream)
                .map(BusinessEntityField::getId)
                .collect(Collectors.toSet());

        for (UUID fieldId : fieldIds) {
            if (!knownFieldIds.contains(fieldId)) {
                // Only used to name the offending field in the message; a match always exists
                // because the id was collected from these same fields.
                ViewField viewField = request.getFields().stream()
                        .filter(f -> fieldId.equals(f.getEntityFieldId()))
                        .findAny()
                        .orElseThrow();
                throw new TrendzInternalException("View Field \"" + viewField.getLabel()
                        + "\" use unknown business entity field. Maybe it was deleted, try to recreate field on the view.");
            }
        }

        // Uses the same inclusion rule as the root grouping, which relies on these fields having
        // an entity id.
        List<ViewField> fieldsWithoutRelationToEntity = request.getFields().stream()
                .filter(viewField -> !viewField.isVirtualDateField())
                .filter(viewField -> !viewField.isCalculatedField() || viewField.isBatchCalculation())
                .filter(viewField -> viewField.getBusinessEntityId() == null)
                .collect(Collectors.toList());
        if (!fieldsWithoutRelationToEntity.isEmpty()) {
            List<String> fieldNames = fieldsWithoutRelationToEntity.stream().map(ViewField::getLabel).collect(Collectors.toList());
            throw new BadConfiguredTaskException(
                    "The request contains fields without any relation to business entities: "
                            + Arrays.toString(fieldNames.toArray()));
        }

        // Checked over getAllFields, so every field returned by it is covered, not only those from
        // getFields.
        for (ViewField viewField : request.getAllFields()) {
            FillGapSettings settings = viewField.getFillGapSettings();
            if (settings != null && settings.isEnableFillGap()) {
                if (settings.getFillGapStrategy() == null || settings.getTimeUnit() == null) {
                    throw new BadConfiguredTaskException("The \"" + viewField.getLabel() + "\" field has empty values of Fill Gap settings.");
                }
            }
        }

        // An empty concurrent map is installed wherever none exists, which keeps buildView's
        // debug-data map free of null values.
        for (ViewField field : request.getAllFields()) {
            if (field.getDebugDataSample() == null ) {
                field.setDebugDataSample(new ConcurrentHashMap<>());
            }
        }
    }

    /**
     * Snaps a time range to whole caching-aggregation units, but only when the persisted telemetry
     * cache or prediction is in use. A null view field means the request-wide range; otherwise
     * that field's local range is read and rewritten.
     */
    private void checkNeedTruncateRequestTimeRanges(ViewRequest viewRequest, ViewField viewField) {
        boolean useCache = viewRequest.isUsePersistedCacheTelemetry();
        boolean predictionIsEnabled = viewRequest.getFields().stream().anyMatch(ViewField::isPredictionEnabled);
        boolean truncationIsNeeded = useCache | predictionIsEnabled;
        if (truncationIsNeeded) {
            long prevStartTs = viewRequest.getStartTs(viewField);
            // One second is added so that an end just before a unit boundary, for example
            // 23:59:59.999, moves to 00:00:00.999 past the boundary before truncation; the minus
            // one below turns the truncated end back into an inclusive last millisecond.
            long prevEndTs = viewRequest.getEndTs(viewField) + 1000;
            ZoneId requestZoneId = viewRequest.getZoneId();
            // Start and end are converted in the request's zone, so unit boundaries follow local
            // time rather than UTC.
            ChronoUnit timeUnit = DateAggregationType.mapDateAggregationToChronoUnit(viewRequest.getCachingDateAggregationType());
            ZonedDateTime startDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(prevStartTs), requestZoneId);
            ZonedDateTime endDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(prevEndTs), requestZoneId);
            ZonedDateTime truncatedStartDate = DateAggregationType.extendedTruncateTo(startDate, timeUnit);
            ZonedDateTime truncatedEndDate = DateAggregationType.extendedTruncateTo(endDate, timeUnit);
            // If start and end truncate to the same point, as for a range inside one unit, the
            // range is left untouched.
            boolean truncationIsPossible = truncatedStartDate.isBefore(truncatedEndDate);
            if (truncationIsPossible) {
                long newStartTs = truncatedStartDate.toInstant().toEpochMilli();
                long newEndTs = truncatedEndDate.toInstant().toEpochMilli() - 1;
                if (log.isDebugEnabled()) {
                    log.debug("View request time ranges truncation: start = (before: {}, after: {}), end = (before: {}, after: {})",
                            ZonedDateTime.ofInstant(Instant.ofEpochMilli(viewRequest.getStartTs(viewField)), requestZoneId),
                            ZonedDateTime.ofInstant(Instant.ofEpochMilli(newStartTs), requestZoneId),
                            ZonedDateTime.ofInstant(Instant.ofEpochMilli(viewRequest.getEndTs(viewField)), requestZoneId),
                            ZonedDateTime.ofInstant(Instant.ofEpochMilli(newEndTs), requestZoneId));
                }
                // Clearing the selected type keeps only the explicit start and end on the local
                // range; without a view field the request-wide range is updated instead.
                if (viewField != null && viewField.getLocalTimeRange() != null) {
                    viewField.getLocalTimeRange().setSelectedType(null);
                    viewField.getLocalTimeRange().setStartTs(newStartTs);
                    viewField.getLocalTimeRange().setEndTs(newEndTs);
                } else {
                    viewRequest.setStartTs(newStartTs);
                    viewRequest.setEndTs(newEndTs);
                }
            }
        }
    }

}
