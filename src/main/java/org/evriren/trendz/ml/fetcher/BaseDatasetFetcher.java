/*
 * Loads a dataset as one DataVector per entity by running it as a view query. It builds a
 * ViewConfig from the dataset's fields plus an entity-name field and a raw timestamp field, starts
 * the view task asynchronously, polls the task cache until it ends, then groups the rows by entity
 * and turns each dataset field into a time-sorted series of points. fetchItemFieldFromDataset
 * narrows the dataset to one entity name by adding or updating a runtime filter before the same
 * load. Item-wise iteration yields nothing here.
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
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldQueryType;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.DatePickerConfig;
import org.evriren.trendz.domain.definition.view.config.FilterCondition;
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.DataRow;
import org.evriren.trendz.domain.runtime.ViewTask;
import org.evriren.trendz.exception.BadConfiguredTaskException;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.ml.domain.DataVector;
import org.evriren.trendz.ml.domain.DatasetConfig;
import org.evriren.trendz.ml.domain.SimpleTsPoint;
import org.evriren.trendz.service.definition.BusinessEntityService;
import org.evriren.trendz.service.view.ViewService;
import org.evriren.trendz.service.view.ViewTaskCache;

@Component
@Slf4j
public class BaseDatasetFetcher implements DatasetFetcher {
    /**
     * One id per class load, shared by the virtual date field in every built ViewConfig and by
     * mapRow to find the timestamp cell in returned rows; the two must match.
     */
    private static UUID tsFieldId = TimeStampUUIDGenerator.generateId();
    @Autowired
    private ViewService viewService;
    @Autowired
    private BusinessEntityService businessEntityService;
    @Autowired
    private ViewTaskCache viewTaskCache;

    @Override
    public List<DataVector> fetchItemFieldFromDataset(DatasetConfig originalDataset, UUID viewFieldId, String itemName) {
        // The view field id only decides which business entity is used; the load that follows
        // still covers every field of the dataset.
        Optional<ViewField> optionalField = originalDataset.getFields().stream().filter(f -> f.getId().equals(viewFieldId)).findFirst();
        if (!optionalField.isPresent())
            throw new TrendzInternalException("field Id not valid");
        ViewField viewField = optionalField.get();
        BusinessEntity businessEntity = businessEntityService.findEntityById(originalDataset.getTenantId(), viewField.getBusinessEntityId());

        // The entity must have an ENTITY_NAME field; otherwise get() throws
        // NoSuchElementException.
        BusinessEntityField entityNameField = businessEntity.getFields().stream().filter(f -> FieldQueryType.ENTITY_NAME.equals(f.getQuery().getQueryType())).findFirst().get();
        // An existing hidden entity-name field is reused, and it must already have a runtime
        // filter, since the get() below throws if none refers to it.
        Optional<ViewField> nameFilterOpt = originalDataset.getHiddenFields().stream().filter(f -> f.getEntityFieldId().equals(entityNameField.getId())).findFirst();
        if (nameFilterOpt.isPresent()) {
            ViewField itemFilterField = nameFilterOpt.get();
            RuntimeFilterField rff = originalDataset.getRuntimeFilters().stream().filter(f -> itemFilterField.getId().equals(f.getViewFieldId())).findFirst().get();
            // Replaces any earlier selection, so the filter matches only this item name.
            rff.setSelection(Sets.newHashSet(itemName));
            rff.setCondition(FilterCondition.ONE_OF);
        } else {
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

            // The new hidden field and filter are added to the caller's DatasetConfig itself, so
            // they stay on it after this call and a later call finds and reuses them.
            originalDataset.getHiddenFields().add(itemFilterField);
            originalDataset.getRuntimeFilters().add(rff);
        }
        return fetchDataset(originalDataset);
    }

    @Override
    public List<DataVector> fetchDataset(DatasetConfig datasetConfig) {
        ViewConfig viewConfig = buildViewConfig(datasetConfig);
        List<DataRow> dataRows = loadDataRowsForViewConfig(viewConfig, datasetConfig);
        List<DataVector> dataVectors = mapRows(dataRows, datasetConfig);
        log.info("{} data vectors loaded from {} row", dataVectors.size(), dataRows.size());
        return dataVectors;
    }

    @Override
    public DatasetIterator getDatasetIterator(DatasetConfig datasetConfig) {
        // item-wise iteration is not provided here: the iterator is always empty
        return new DatasetIterator (Collections.emptySet(), (i) -> Collections.emptyList());

    }

    /**
     * Blocks the caller: the task is re-read from the cache every 200 ms until it is finished or
     * canceled. A task that has vanished from the cache ends the wait with a "null task" failure,
     * and a canceled task fails with its cancel reason.
     */
    private List<DataRow> loadDataRowsForViewConfig(ViewConfig viewConfig, DatasetConfig datasetConfig) {
        ViewTask viewTask = viewService.buildViewAsyncForModel(viewConfig, datasetConfig.getTenantId(), datasetConfig.getJwtToken());
        boolean completed = viewTask.isFinished() || viewTask.isCanceled();
        // poll the task cache until the task is done or no longer known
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
        if (viewTask != null && viewTask.isFinished()) {
            return viewTask.getResult().getRows();
        } else {
            throw new TrendzInternalException("View task failed: " + (viewTask == null ? "null task" : viewTask.getCancelReason()));
        }
    }

    /**
     * Rows are grouped by entity id; each group becomes one DataVector whose id and name come from
     * the group's first row and whose points map goes from view field id to that field's series,
     * sorted by timestamp. HashMap grouping means the result list has no defined order.
     */
    private List<DataVector> mapRows(List<DataRow> rows, DatasetConfig config) {
        Map<EntityId, List<DataRow>> byItem = new HashMap<>();
        rows.forEach(r -> {
            List<DataRow> itemRows = byItem.computeIfAbsent(r.getEntityId(), i -> new ArrayList<>());
            itemRows.add(r);
        });
        List<DataVector> result = Lists.newArrayList();
        for (Map.Entry<EntityId, List<DataRow>> entry : byItem.entrySet()) {
            Map<UUID, List<SimpleTsPoint>> points = new HashMap<>();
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
            points.values().forEach(l -> l.sort(Comparator.comparingLong(SimpleTsPoint::getTs)));
            dv.setPoints(points);
            result.add(dv);
        }
        return result;
    }

    /**
     * Returns an empty map for a row without a timestamp cell, so such rows add no points. Only
     * fields listed in the dataset config are kept, which drops the added entity-name and
     * timestamp columns; each kept cell must hold a Double, and the timestamp cell's text must
     * parse as a long.
     */
    private Map<UUID, SimpleTsPoint> mapRow(DataRow dataRow, DatasetConfig config) {
        Map<UUID, Object> points = new HashMap<>();
        dataRow.getCells().forEach(c -> points.put(c.getViewFieldId(), c.getData()));
        if (!points.containsKey(tsFieldId))
            return Collections.emptyMap();
        long ts = Long.parseLong(points.get(tsFieldId).toString());
        Map<UUID, SimpleTsPoint> result = new HashMap<>();
        for (ViewField viewField : config.getFields()) {
            if (points.containsKey(viewField.getId())) {
                double val = (Double) points.get(viewField.getId());
                result.put(viewField.getId(), new SimpleTsPoint(ts, val));
            }
        }
        return result;
    }

    /**
     * Needs exactly one business entity across the dataset fields; an empty field list also fails
     * this check. The runtime filters and hidden fields are passed through from the dataset, so
     * the item filter set by fetchItemFieldFromDataset takes effect in the query.
     */
    private ViewConfig buildViewConfig(DatasetConfig datasetConfig) {

        Set<UUID> businessEntityIds = datasetConfig.getFields().stream().map(ViewField::getBusinessEntityId).collect(Collectors.toSet());
        if (businessEntityIds.size() != 1)
            throw new BadConfiguredTaskException("Fields from multiple Business Entities are not supported");
        UUID businessEntityId = businessEntityIds.iterator().next();
        BusinessEntity entity = businessEntityService.findEntityById(datasetConfig.getTenantId(), businessEntityId);
        BusinessEntityField entityNameField = entity.getFields().stream().filter(f -> f.getQuery().getQueryType().equals(FieldQueryType.ENTITY_NAME)).findFirst().get();

        ViewField itemNameField = new ViewField();
        itemNameField.setAggregationType(FieldAggregation.UNIQ);
        itemNameField.setBusinessEntityId(entity.getId());
        itemNameField.setEntityFieldId(entityNameField.getId());
        itemNameField.setId(TimeStampUUIDGenerator.generateId());


        // Virtual date field with RAW grouping, carrying the shared tsFieldId so each returned row
        // has a timestamp cell mapRow can find.
        ViewField tsField = new ViewField();
        tsField.setId(tsFieldId);
        tsField.setVirtualDateField(true);
        tsField.setDateGrouping(DateAggregationType.RAW);

        List<ViewField> xFields = Lists.newArrayList();
        xFields.addAll(datasetConfig.getFields());
        xFields.add(itemNameField);
        xFields.add(tsField);
        ViewConfig config = new ViewConfig();
        config.setId(EntityId.NULL_UUID);
        config.setName("<model building viewconfig>");
        config.setxAxis(xFields);
        config.setyAxis(Collections.emptyList());
        config.setSeries(Collections.emptyList());
        config.setSettings(NullNode.getInstance());
        config.setRowClickEntityId(businessEntityId);
        config.setRuntimeFilters(datasetConfig.getRuntimeFilters());
        config.setHiddenFields(datasetConfig.getHiddenFields());
        // The query is limited to the dataset's start and end timestamps.
        DatePickerConfig dateConf = new DatePickerConfig();
        dateConf.setStartTs(datasetConfig.getStartTs());
        dateConf.setEndTs(datasetConfig.getEndTs());
        config.setDatePickerConfig(dateConf);
        return config;
    }
}
