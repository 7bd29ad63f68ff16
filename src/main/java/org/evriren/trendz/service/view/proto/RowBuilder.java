/*
 * Turns the Rows built for a view into the DataRows of a response. Rows sit in a
 * CopyOnWriteArrayList seeded with one initial row. filterBlankFields can replace that list with a
 * filtered one. build then walks each row's field states, emits one cell per scalar value, and
 * fills in the clicked entity's name and id. It expands date-grouped values into extra DataRows
 * through processDayGroupCells. The result passes through a HashSet, so duplicates by DataRow
 * equality are dropped and the output order is not kept.
 */
package org.evriren.trendz.service.view.proto;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.evriren.server.common.data.id.AssetId;
import org.evriren.server.common.data.id.CustomerId;
import org.evriren.server.common.data.id.DeviceId;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.BusinessEntityType;
import org.evriren.trendz.domain.definition.entity.TbBusinessEntityQuery;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.DataCell;
import org.evriren.trendz.domain.runtime.DataRow;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.service.view.ViewContext;

public class RowBuilder {

    private static final Logger log = LoggerFactory.getLogger(RowBuilder.class);

    private List<Row> rows = new CopyOnWriteArrayList<>();

    public RowBuilder(Row initialRow) {
        rows.add(initialRow);
    }

    /**
     * Returns a snapshot, so callers cannot change the builder's list through it.
     */
    public List<Row> getAllRows() {
        return new ArrayList<>(rows);
    }

    public void addRow(Row row) {
        rows.add(row);
    }

    public void addRows(List<Row> rows) {
        this.rows.addAll(rows);
    }

    public List<DataRow> build(ViewRequest request, ViewContext ctx) {
        List<DataRow> result = Lists.newArrayList();
        for (Row row : rows) {
            DataRow dataRow = new DataRow();
            List<DayAggregationBucket> dayGroups = Lists.newArrayList();
            // Iterates the state map rather than orderedFields, so cell order follows the map's
            // iteration order.
            for (Map.Entry<ViewField, FieldState> entry: row.getFieldStates().entrySet()) {
                AggregatedValue aggValue = entry.getValue().getValue();
                ViewField viewField = entry.getKey();
                // Skips relation-less and hidden fields, and any field that holds no value.
                if (viewField.isMissedRelationField() || viewField.isHidden() || aggValue == null) {
                    continue;
                }
                // When the request names a clicked entity and this field belongs to it, one item
                // is picked. It is the single item of a scalar value, or the first item of the
                // first date group when there is no scalar. A scalar with several items sets
                // nothing. If several fields of the entity qualify, the one visited last wins.
                if (request.getRowClickEntityId() != null && request.getRowClickEntityId().equals(viewField.getBusinessEntityId())) {
                    Item item = null;
                    if (aggValue.getFieldValue() != null && CollectionUtils.isNotEmpty(aggValue.getFieldValue().getItems()) && aggValue.getFieldValue().getItems().size() == 1) {
                        item = aggValue.getFieldValue().getItems().iterator().next();
                    } else if (aggValue.getFieldValue() == null && aggValue.hasDateGroups()) {
                        // Relies on the first group's value holding at least one item.
                        FieldValue fieldValue = aggValue.getDateGroups().values().iterator().next();
                        item = fieldValue.getItems().iterator().next();
                    }
                    if (item != null) {
                        dataRow.setEntityName(item.getName());
                        BusinessEntity businessEntity = ctx.getBusinessEntityMap().get(request.getRowClickEntityId());
                        // The clicked entity's query must be a TbBusinessEntityQuery. For other
                        // entity types the name is set but the id is left unset.
                        BusinessEntityType entityType = ((TbBusinessEntityQuery) businessEntity.getQuery()).getEntityType();
                        switch (entityType) {
                            case CUSTOMER:
                                dataRow.setEntityId(new CustomerId(item.getId()));
                                break;
                            case ASSET:
                                dataRow.setEntityId(new AssetId(item.getId()));
                                break;
                            case DEVICE:
                                dataRow.setEntityId(new DeviceId(item.getId()));
                                break;
                        }
                    }
                }
                // A value without a scalar must carry date groups, and each group becomes a bucket
                // for expansion. A value with neither aborts the whole build.
                if (aggValue.getFieldValue() == null) {
                    if (MapUtils.isNotEmpty(aggValue.getDateGroups())) {
                        for (DateAggregationGroup dayGroup: aggValue.getDateGroups().keySet()) {
                            dayGroups.add(new DayAggregationBucket(dayGroup, viewField.getId(), aggValue.getDateGroups().get(dayGroup)));
                        }
                    } else {
                        throw new TrendzInternalException("Aggregated Value is not defined");
                    }
                    continue;
                }
                DataCell cell = new DataCell(viewField.getId(), aggValue.getFieldValue().getInnerValue());
                dataRow.getCells().add(cell);
            }
            // The base row is added before expansion. This works because processDayGroupCells
            // writes the first bucket into this same object.
            result.add(dataRow);
            result.addAll(processDayGroupCells(dataRow, dayGroups));
        }
        return Lists.newArrayList(Sets.newHashSet(result));
    }

    /**
     * Drops rows where any field targeted by a non-blank runtime filter holds a value of type
     * BLANK. Example: a filter on field X with a BLANK value in X removes that row. Fields with no
     * value or no scalar count as not blank. With no such filters, rows stay unchanged.
     */
    public void filterBlankFields(ViewRequest request) {
        if (CollectionUtils.isNotEmpty(request.getRuntimeFilters())) {
            Set<UUID> filterIds = request.getRuntimeFilters().stream().filter(runtimeFilterField -> !runtimeFilterField.isBlankFilter()).map(RuntimeFilterField::getViewFieldId).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(filterIds)) {
                rows = rows.stream().filter(r -> {
                    List<ViewField> filterFields = r.getOrderedFields().stream().filter(f -> filterIds.contains(f.getId())).collect(Collectors.toList());
                    boolean isBlank = filterFields.stream().anyMatch(field -> {
                        FieldState fieldState = r.getFieldStates().get(field);
                        if (fieldState != null && fieldState.getValue() != null && fieldState.getValue().getFieldValue() != null) {
                            return fieldState.getValue().getFieldValue().getFieldType().equals(FieldType.BLANK);
                        } else return false;
                    });
                    return !isBlank;
                }).collect(Collectors.toList());
            }
        }
    }

    /**
     * The first bucket writes into originalRow, which the caller already holds, so that row is not
     * returned. A later bucket reuses the row of an equal earlier bucket (same date group),
     * otherwise it uses a fresh template copy. Example: buckets A-g1, A-g2, B-g1, B-g2 give two
     * rows. Original receives A and B for g1, and one new row receives A and B for g2. That reused
     * new row is added to newRows twice, and the HashSet in build collapses the two.
     */
    private List<DataRow> processDayGroupCells(DataRow originalRow, List<DayAggregationBucket> dayGroups) {
        List<DataRow> newRows = Lists.newArrayList();
        Map<DayAggregationBucket, DataRow> processedRows = new HashMap<>();
        DataRow currentRow = originalRow;
        // Taken before any bucket writes, so new rows start with only the scalar cells.
        DataRow rowTemplate = originalRow.copy();
        for (DayAggregationBucket group: dayGroups) {
            if (processedRows.containsKey(group)) {
                currentRow = processedRows.get(group);
            }
            DataCell mainCell = findOrCreateCell(currentRow, group.fieldId);
            mainCell.setData(group.fieldValue.getInnerValue());
            for (Map.Entry<ViewField, FieldValue> entry: group.aggregationKey.getKeys().entrySet()) {
                DataCell cell = findOrCreateCell(currentRow, entry.getKey().getId());
                cell.setData(entry.getValue().getInnerValue());
            }
            processedRows.put(group, currentRow);
            if (currentRow != originalRow) {
                newRows.add(currentRow);
            }
            // Prepared for the next bucket, and unused if that bucket matches an earlier one.
            currentRow = rowTemplate.copy();
        }
        return newRows;
    }

    /**
     * Does a linear search by view field id. When no cell matches, it appends a cell with null
     * data, so each group key field gets a column in the row.
     */
    private DataCell findOrCreateCell(DataRow row, UUID fieldId) {
        for (DataCell cell: row.getCells()) {
            if (cell.getViewFieldId().equals(fieldId)) {
                return cell;
            }
        }
        DataCell dataCell = new DataCell(fieldId, null);
        row.getCells().add(dataCell);
        return dataCell;
    }

    /**
     * Equality and hash use only aggregationKey. Buckets from different fields that share a date
     * group are therefore equal, which is what lets processedRows merge them into one row.
     */
    @Data
    private static class DayAggregationBucket {
        private DateAggregationGroup aggregationKey;
        private UUID fieldId;
        private FieldValue fieldValue;

        public DayAggregationBucket(DateAggregationGroup aggregationKey, UUID fieldId, FieldValue fieldValue) {
            this.aggregationKey = aggregationKey;
            this.fieldId = fieldId;
            this.fieldValue = fieldValue;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DayAggregationBucket that = (DayAggregationBucket) o;
            return new EqualsBuilder()
                    .append(aggregationKey, that.aggregationKey)
                    .isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                    .append(aggregationKey)
                    .toHashCode();
        }

    }

}
