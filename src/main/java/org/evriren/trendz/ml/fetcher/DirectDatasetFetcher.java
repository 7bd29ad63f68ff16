/*
 * Builds machine-learning datasets of per-item telemetry time series for one business entity. It
 * first runs an asynchronous view whose x-axis holds the entity name plus any non-telemetry
 * fields, polls the view task cache until the task ends, and groups the resulting rows into items.
 * It then pages each telemetry field of each item straight from the REST data source, newest page
 * first, into DataVectors keyed by view field id. Per-fetch counters, created by initCounters
 * under a fresh fetch id, track loaded items and points per telemetry key and stop loading once
 * the dataset's point limit is passed.
 */
package org.evriren.trendz.ml.fetcher;

import com.fasterxml.jackson.databind.node.NullNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.TbBusinessEntityQuery;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldQueryType;
import org.evriren.trendz.domain.definition.entity.field.TbBusinessEntityFieldQuery;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.CacheSettings;
import org.evriren.trendz.domain.definition.view.config.DatePickerConfig;
import org.evriren.trendz.domain.definition.view.config.FilterCondition;
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.DataRow;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.domain.runtime.ViewTask;
import org.evriren.trendz.exception.BadConfiguredTaskException;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.ml.domain.DataVector;
import org.evriren.trendz.ml.domain.DatasetConfig;
import org.evriren.trendz.ml.domain.SimpleTsPoint;
import org.evriren.trendz.service.definition.BusinessEntityService;
import org.evriren.trendz.service.provider.TbRestDataSource;
import org.evriren.trendz.service.provider.TsData;
import org.evriren.trendz.service.view.ViewService;
import org.evriren.trendz.service.view.ViewTaskCache;

@Component
public class DirectDatasetFetcher implements DatasetFetcher {

    private static final Logger log = LoggerFactory.getLogger(DirectDatasetFetcher.class);

    /**
     * Random id generated once when the class loads; mapRow keeps a row only if one of its cells
     * is keyed by this id and reads that cell as the row timestamp.
     */
    private static UUID tsFieldId = TimeStampUUIDGenerator.generateId();

    @Autowired
    private BusinessEntityService businessEntityService;
    @Autowired
    private ViewService viewService;
    @Autowired
    private ViewTaskCache viewTaskCache;

    @Autowired
    private TbRestDataSource dataSource;

    /**
     * Per fetch id, a running count of loaded points for each telemetry key, summed over all items
     * of that fetch; both maps get their entries in initCounters before any loading starts.
     */
    private Map<UUID, Map<String, AtomicLong>> taskLoadedPointsMap = new ConcurrentHashMap<>();
    private Map<UUID, AtomicLong> taskLoadedItemsMap = new ConcurrentHashMap<>();

    @Override
    public List<DataVector> fetchItemFieldFromDataset(DatasetConfig originalDataset, UUID viewFieldId, String itemName) {
        // The requested view field is used only to find the business entity; the dataset fetched
        // afterwards covers every field of the config.
        ViewField viewField = originalDataset.getFields().stream().filter(f -> f.getId().equals(viewFieldId)).findFirst()
                .orElseThrow(() -> new TrendzInternalException("field Id not valid"));
        BusinessEntity businessEntity = businessEntityService.findEntityById(originalDataset.getTenantId(), viewField.getBusinessEntityId());
        // get() throws NoSuchElementException if the entity has no ENTITY_NAME field.
        BusinessEntityField entityNameField = businessEntity.getFields().stream()
                .filter(f -> FieldQueryType.ENTITY_NAME.equals(f.getQuery().getQueryType())).findFirst().get();
        // Mutates the caller's config: either the existing name filter is narrowed to this item,
        // or a new hidden name field and filter are appended, so the passed DatasetConfig keeps
        // the item restriction after the call.
        Optional<ViewField> nameFilterOpt = originalDataset.getHiddenFields().stream().filter(f -> f.getEntityFieldId().equals(entityNameField.getId())).findFirst();
        if (nameFilterOpt.isPresent()) {
            ViewField itemFilterField = nameFilterOpt.get();
            //If we already have hidden field for item we need to adjust filter selection/condition
            RuntimeFilterField rff = originalDataset.getRuntimeFilters().stream().filter(f -> itemFilterField.getId().equals(f.getViewFieldId())).findFirst().get();
            rff.setSelection(Sets.newHashSet(itemName));
            rff.setCondition(FilterCondition.ONE_OF);
        } else {
            //if no such filter on dataset we add it
            ViewField itemFilterField = new ViewField();
            itemFilterField.setAggregationType(FieldAggregation.UNIQ);
            itemFilterField.setBusinessEntityId(businessEntity.getId());
            itemFilterField.setEntityFieldId(entityNameField.getId());
            itemFilterField.setId(TimeStampUUIDGenerator.generateId());
            itemFilterField.setHidden(true);

            RuntimeFilterField rff = new RuntimeFilterField();
            rff.setCondition(FilterCondition.ONE_OF);
            rff.setViewFieldId(itemFilterField.getId());
            rff.setSelection(Sets.newHashSet(itemName));
            originalDataset.getHiddenFields().add(itemFilterField);
            originalDataset.getRuntimeFilters().add(rff);
        }

        // The ONE_OF filter on the entity name makes the view return only rows of the named item.
        return fetchDataset(originalDataset);
    }


    @Override
    public List<DataVector> fetchDataset(DatasetConfig datasetConfig) {
        // The counters must exist before loadValues and pageableTelemetryLoad call get() on them
        // with this id.
        UUID fetchTaskId = initCounters();

        Set<Item> items = loadItems(datasetConfig);

        log.info("Found {} items", items.size());

        List<DataVector> dataVectors = loadValues(items, datasetConfig, fetchTaskId);

        // Sums list sizes across all fields of all vectors, unlike the limit check, which looks
        // only at the largest per-key counter.
        long totalPoints = dataVectors.stream().mapToLong(dv -> dv.getPoints().values().stream().mapToLong(List::size).sum()).sum();

        log.info("Total {} points loaded for {} items / from {}", totalPoints, dataVectors.size(), items.size());

        return dataVectors;
    }

    @Override
    public DatasetIterator getDatasetIterator(DatasetConfig datasetConfig) {
        UUID fetchTaskId = initCounters();

        Set<Item> items = loadItems(datasetConfig);

        // Items are resolved up front, but telemetry is loaded lazily, one item per call, while
        // all calls share this fetch id so the point limit spans the whole iteration.
        DatasetIterator iterator = new DatasetIterator(items, item -> loadValues(Collections.singleton(item), datasetConfig, fetchTaskId));

        return iterator;
    }

    private UUID initCounters() {
        UUID fetchTaskId = TimeStampUUIDGenerator.generateId();
        taskLoadedItemsMap.put(fetchTaskId, new AtomicLong());
        taskLoadedPointsMap.put(fetchTaskId, new ConcurrentHashMap<>());
        return fetchTaskId;
    }

    private Set<Item> loadItems(DatasetConfig datasetConfig) {
        // The item list comes from a view over name and non-telemetry fields; telemetry values are
        // not read from these rows.
        ViewConfig viewConfig = buildViewConfigForItems(datasetConfig);

        List<DataRow> dataRows = loadDataRowsForViewConfig(viewConfig, datasetConfig);

        List<DataVector> dataVectors = mapRows(dataRows, datasetConfig);

        Set<Item> items = dataVectors.stream()
                .map(dv -> {
                    // Only id and name are carried over; the points mapped from the view rows are
                    // dropped here.
                    Item item = new Item(dv.getItemId(), null, null, dv.getItemName(), null);
                    return item;
                }).collect(Collectors.toSet());

        return items;
    }

    private List<DataVector> loadValues(Set<Item> items, DatasetConfig datasetConfig, UUID fetchTaskId) {
        Set<UUID> businessEntityIds = datasetConfig.getFields().stream().map(ViewField::getBusinessEntityId).collect(Collectors.toSet());

        // Exactly one entity is required; an empty field list also fails here.
        if (businessEntityIds.size() != 1) {
            throw new BadConfiguredTaskException("Fields from multiple Business Entities are not supported");
        }

        UUID businessEntityId = businessEntityIds.iterator().next();
        BusinessEntity entity = businessEntityService.findEntityById(datasetConfig.getTenantId(), businessEntityId);

        Map<ViewField, BusinessEntityField> fieldMap = new HashMap<>();

        // Only TELEMETRY fields are kept, so other fields get no entry in the returned point maps;
        // get() throws if a view field points to a field the entity lacks.
        datasetConfig.getFields().forEach(vf -> {
            BusinessEntityField entityField = entity.getFields().stream().filter(bef -> bef.getId().equals(vf.getEntityFieldId())).findFirst().get();
            if (FieldQueryType.TELEMETRY.equals(entityField.getQuery().getQueryType())) {
                fieldMap.put(vf, entityField);
            }
        });

        // Assumes the entity query is a TbBusinessEntityQuery; any other query type fails with
        // ClassCastException.
        String entityType = ((TbBusinessEntityQuery) entity.getQuery()).getEntityType().toString();

        int maxPointsCount = datasetConfig.getMaxPointsCount();
        // Zero or negative means no limit was set, so one million points is used.
        if (maxPointsCount <= 0) {
            maxPointsCount = 1000*1000;
        }

        List<DataVector> dataVectors = Lists.newArrayList();

        for (Item item : items) {
            Map<UUID, List<SimpleTsPoint>> itemValues = loadItemValues(item, entityType, fieldMap, datasetConfig, fetchTaskId);

            DataVector dv = new DataVector();
            dv.setItemId(item.getId());
            dv.setItemName(item.getName());
            dv.setPoints(itemValues);
            dataVectors.add(dv);

            // The limit check uses the largest single-key counter, not the sum over keys. Example:
            // limit 1000, keys a=600 and b=1200 after the third item: 1200 > 1000, so that item is
            // still kept in the result and the loop stops.
            long loadedPointsCnt = taskLoadedPointsMap.get(fetchTaskId).values().stream().mapToLong(AtomicLong::get).max().orElse(0);

            if (loadedPointsCnt > maxPointsCount) {
                log.info("dataset max points threshold reached. Stop loading {} / {}", maxPointsCount, loadedPointsCnt);
                break;
            }

            // Reached only when the limit was not exceeded, so the item that hits the limit is not
            // counted in the items counter.
            taskLoadedItemsMap.get(fetchTaskId).incrementAndGet();
        }

        return dataVectors;
    }

    private Map<UUID, List<SimpleTsPoint>> loadItemValues(Item item,
                                                          String entityType,
                                                          Map<ViewField, BusinessEntityField> fieldMap,
                                                          DatasetConfig datasetConfig,
                                                          UUID fetchTaskId) {
        // One entry per telemetry view field, keyed by view field id; a field with no data maps to
        // an empty list.
        Map<UUID, List<SimpleTsPoint>> values = new ConcurrentHashMap<>();
        for (ViewField viewField : fieldMap.keySet()) {
            BusinessEntityField entityField = fieldMap.get(viewField);
            String key = ((TbBusinessEntityFieldQuery) entityField.getQuery()).getKey();
            List<SimpleTsPoint> points = pageableTelemetryLoad(item, entityType, key, datasetConfig, fetchTaskId);
            values.put(viewField.getId(), points);
        }
        return values;
    }

    private List<SimpleTsPoint> pageableTelemetryLoad(Item item, String entityType, String key, DatasetConfig datasetConfig, UUID fetchTaskId) {
        // A page shorter than this size is taken as the last page.
        int pageSize = 100000;
        boolean proceedLoad = true;
        List<SimpleTsPoint> allPoints = Lists.newArrayList();

        long startTs = datasetConfig.getStartTs();
        long endTs = datasetConfig.getEndTs();

        int maxPointsCount = datasetConfig.getMaxPointsCount();

        if (maxPointsCount <= 0) {
            maxPointsCount = 1000*1000;
        }

        Map<String, AtomicLong> fieldToCounterMap = taskLoadedPointsMap.get(fetchTaskId);


        while (proceedLoad) {

            // Blocks until the data source answers; the request asks for up to pageSize raw points
            // ("NONE" with interval 0) between startTs and endTs.
            Map<String, List<TsData>> fieldValues = dataSource.loadTelemetry(null, entityType, item.getId(),
                    key, startTs, endTs, 0, "NONE", pageSize, datasetConfig.getJwtToken()).block();
            int resultSize = 0;
            // Only the requested key is used; if the response lacks it, resultSize stays 0 and the
            // loop ends after this request.
            for (String telemetryKey : fieldValues.keySet()) {
                if (!telemetryKey.equals(key)) {
                    continue;
                }
                // Every value must parse as a double, or NumberFormatException aborts the whole
                // fetch; points within the page are sorted by ascending timestamp.
                List<SimpleTsPoint> pageData = fieldValues.get(telemetryKey).stream().map(tsData ->
                                new SimpleTsPoint(tsData.getTs(), Double.parseDouble(tsData.getValue())))
                        .sorted(Comparator.comparingLong(SimpleTsPoint::getTs)).collect(Collectors.toList());

                // Pages are fetched newest first, so each older page is inserted at the front and
                // the full list stays in ascending time order.
                allPoints.addAll(0, pageData);

                // The counter is shared by all items of this fetch for the same key, so the limit
                // applies to the key's total over the dataset, not per item.
                AtomicLong pointsCounter = fieldToCounterMap.computeIfAbsent(key, i -> new AtomicLong());
                AtomicLong itemsCounter = taskLoadedItemsMap.get(fetchTaskId);

                pointsCounter.addAndGet(pageData.size());

                log.info("Page data loaded {}. Total size {} Items {}", pageData.size(), pointsCounter.get(), itemsCounter.get());

                // The page that crosses the limit has already been added to allPoints, so the
                // result can exceed the limit by up to one page.
                if (pointsCounter.get() > maxPointsCount) {
                    proceedLoad = false;
                    break;
                }

                long minTs = pageData.stream().mapToLong(SimpleTsPoint::getTs).min().orElse(0);
                long maxTs = pageData.stream().mapToLong(SimpleTsPoint::getTs).max().orElse(0);

                // next page ends at the oldest point of this one
                endTs = minTs;
                // Example: a full page of 100000 points keeps the loop going with endTs moved back
                // to its oldest timestamp; a following page of 40000 sets resultSize to 40000 and
                // ends the loop.
                resultSize = pageData.size();
            }

            if (resultSize != pageSize) {
                proceedLoad = false;
            }
        }

        return allPoints;
    }

    private ViewConfig buildViewConfigForItems(DatasetConfig datasetConfig) {
        Set<UUID> businessEntityIds = datasetConfig.getFields().stream().map(ViewField::getBusinessEntityId).collect(Collectors.toSet());

        // Unlike loadValues, this gives separate messages for too many and for no entities.
        if (businessEntityIds.size() > 1) {
            throw new BadConfiguredTaskException("Using fields of multiple business entities are not supported, use only one entity");
        }

        if (businessEntityIds.size() == 0) {
            throw new BadConfiguredTaskException("There is no defined business entities for processing the request");
        }

        UUID businessEntityId = businessEntityIds.iterator().next();
        BusinessEntity entity = businessEntityService.findEntityById(datasetConfig.getTenantId(), businessEntityId);

        BusinessEntityField entityNameField = entity.getFields().stream()
                .filter(f -> f.getQuery().getQueryType().equals(FieldQueryType.ENTITY_NAME)).findFirst().get();

        ViewField itemNameField = new ViewField();
        // UNIQ on the entity name yields one group per distinct item, which makes the view rows
        // identify the items.
        itemNameField.setAggregationType(FieldAggregation.UNIQ);
        itemNameField.setBusinessEntityId(entity.getId());
        itemNameField.setEntityFieldId(entityNameField.getId());
        itemNameField.setId(TimeStampUUIDGenerator.generateId());

        // Telemetry fields are left out of the view because their values are paged per item in
        // pageableTelemetryLoad; get() throws if a field is not found on the entity.
        List<ViewField> nonTelemetryFields = datasetConfig.getFields().stream()
                .filter(vf -> {
                    BusinessEntityField entityField = entity.getFields().stream().filter(bef -> bef.getId().equals(vf.getEntityFieldId())).findFirst().get();
                    return !FieldQueryType.TELEMETRY.equals(entityField.getQuery().getQueryType());
                }).collect(Collectors.toList());

        List<ViewField> xFields = Lists.newArrayList();
        xFields.addAll(nonTelemetryFields);
        xFields.add(itemNameField);

        ViewConfig config = new ViewConfig();
        config.setId(EntityId.NULL_UUID);
        config.setName("<model building viewconfig>");
        config.setxAxis(xFields);
        config.setyAxis(Collections.emptyList());
        config.setSeries(Collections.emptyList());
        config.setSettings(NullNode.getInstance());
        config.setRowClickEntityId(businessEntityId);
        // The dataset's own filter and hidden-field lists are handed over, so filters added by
        // fetchItemFieldFromDataset apply here.
        config.setRuntimeFilters(datasetConfig.getRuntimeFilters());
        config.setHiddenFields(datasetConfig.getHiddenFields());
        // Persisted telemetry cache is turned off so the view reads from the source for this
        // request.
        config.setCacheSettings(CacheSettings.builder().usePersistedCacheTelemetry(false).build());

        // The view uses the same time window as the later telemetry paging.
        DatePickerConfig dateConf = new DatePickerConfig();
        dateConf.setStartTs(datasetConfig.getStartTs());
        dateConf.setEndTs(datasetConfig.getEndTs());
        config.setDatePickerConfig(dateConf);
        config.setTzName(datasetConfig.getTzName());
        return config;
    }

    private List<DataRow> loadDataRowsForViewConfig(ViewConfig viewConfig, DatasetConfig datasetConfig) {
        // The returned task may still be running; its progress is read from the view task cache
        // below.
        ViewTask viewTask = viewService.buildViewAsyncForModel(viewConfig, datasetConfig.getTenantId(), datasetConfig.getJwtToken());

        boolean completed = viewTask.isFinished() || viewTask.isCanceled();

        // Polls every 200 ms until the task is finished or cancelled; a task missing from the
        // cache ends polling with a null task, which is then reported as a failure.
        while (!completed) {
            Optional<ViewTask> opt = viewTaskCache.getTask(viewTask.getId());
            if (opt.isPresent()) {
                viewTask = opt.get();
                completed = viewTask.isFinished() || viewTask.isCanceled();
            } else {
                completed = true;
                viewTask = null;
            }

            try {
                TimeUnit.MILLISECONDS.sleep(200);
            } catch (InterruptedException e) {
            }
        }



        // Only a finished task yields rows; a cancelled or vanished task raises an exception with
        // its cancel reason or "null task".
        if (viewTask != null && viewTask.isFinished()) {
            return viewTask.getResult().getRows();
        } else {
            throw new TrendzInternalException("View task failed: " + (viewTask == null ? "null task" : viewTask.getCancelReason()));
        }
    }

    private List<DataVector> mapRows(List<DataRow> rows, DatasetConfig config) {
        // Groups rows by entity id, so every group holds at least one row and get(0) below is
        // safe.
        Map<EntityId, List<DataRow>> byItem = new HashMap<>();
        rows.forEach(r -> {
            List<DataRow> itemRows = byItem.computeIfAbsent(r.getEntityId(), i -> new ArrayList<>());
            itemRows.add(r);
        });

        List<DataVector> result = Lists.newArrayList();

        for (Map.Entry<EntityId, List<DataRow>> entry : byItem.entrySet()) {
            Map<UUID, List<SimpleTsPoint>> points = new HashMap<>();

            // Each row contributes at most one point per dataset field; points for a field from
            // all rows of the item are collected under its view field id.
            entry.getValue().forEach(row -> {
                Map<UUID, SimpleTsPoint> rowValues = mapRow(row, config);
                for (Map.Entry<UUID, SimpleTsPoint> pointEntry : rowValues.entrySet()) {
                    List<SimpleTsPoint> valueList = points.computeIfAbsent(pointEntry.getKey(), i -> new ArrayList<>());
                    valueList.add(pointEntry.getValue());
                }
            });

            DataVector dv = new DataVector();
            dv.setItemId(entry.getValue().get(0).getEntityId().getId());
            dv.setItemName(entry.getValue().get(0).getEntityName());
            // Rows may come in any order, so each field's points are sorted by timestamp.
            points.values().forEach(l -> l.sort(Comparator.comparingLong(SimpleTsPoint::getTs)));
            dv.setPoints(points);
            result.add(dv);
        }

        return result;
    }

    private Map<UUID, SimpleTsPoint> mapRow(DataRow dataRow, DatasetConfig config) {
        Map<UUID, Object> points = new HashMap<>();
        dataRow.getCells().forEach(c -> points.put(c.getViewFieldId(), c.getData()));

        // A row without a timestamp cell contributes no points.
        if (!points.containsKey(tsFieldId)) {
            return Collections.emptyMap();
        }

        // The timestamp cell may hold any type; its string form must parse as a long.
        long ts = Long.parseLong(points.get(tsFieldId).toString());
        Map<UUID, SimpleTsPoint> result = new HashMap<>();

        for (ViewField viewField : config.getFields()) {
            if (points.containsKey(viewField.getId())) {
                // Assumes a present field's cell data is a Double; other types throw
                // ClassCastException.
                double val = (Double) points.get(viewField.getId());
                result.put(viewField.getId(), new SimpleTsPoint(ts, val));
            }
        }

        return result;
    }

}
