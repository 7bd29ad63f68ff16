/*
 * Turns a view report into telemetry written back to the platform, and checks beforehand whether a
 * view config can be used this way. validateViewConfig requires a row-click business entity,
 * exactly one virtual date field with a full date grouping, only batch calculated fields tied to
 * that entity, and an id or name field of that entity. saveTelemetryToTb builds the report for a
 * given time window and groups each row's values by entity id and timestamp. It then sends one
 * request per entity, merged, and waits for all of them. Finally it adds a numeric telemetry field
 * to the selected business entity for each value name the entity does not yet have.
 */
package org.evriren.trendz.service.scheduledtask.tbdatasaving;

import com.google.common.collect.Sets;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.BusinessEntityType;
import org.evriren.trendz.domain.definition.entity.TbBusinessEntityQuery;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldQueryType;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.entity.field.TbBusinessEntityFieldQuery;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.DatePickerConfig;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.DataCell;
import org.evriren.trendz.domain.runtime.DataRow;
import org.evriren.trendz.domain.runtime.ViewReport;
import org.evriren.trendz.exception.BadConfiguredTaskException;
import org.evriren.trendz.security.AuthenticationService;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.definition.BusinessEntityService;
import org.evriren.trendz.service.definition.TbDataEntry;
import org.evriren.trendz.service.provider.TbRestDataSource;
import org.evriren.trendz.service.script.ScriptFieldPreprocessor;
import org.evriren.trendz.service.view.ViewService;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class SavingCalculatedTelemetryService {

    private static final Logger log = LoggerFactory.getLogger(SavingCalculatedTelemetryService.class);
    @Autowired
    private ViewService viewService;
    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private ScriptFieldPreprocessor scriptFieldPreprocessor;
    @Autowired
    private BusinessEntityService businessEntityService;
    @Autowired
    private TbRestDataSource tbRestDataSource;

    /**
     * Pushes the report's values for the window from startTs to endTs as telemetry. It returns
     * early, sending nothing, when the report has no rows, when no row has a date cell, or when no
     * row yields an entry.
     */
    public void saveTelemetryToTb(String jwtToken, JwtSecurityUser user, ViewConfig viewConfig, long startTs, long endTs) {

        log.info("Start telemetry save job for user: {} viewId: {} viewName:{} startTs: {} endTs: {}",
                user, viewConfig.getId(), viewConfig.getName(), startTs, endTs);

        TenantId tenantId = user.getTenant();
        DatePickerConfig datePicker = viewConfig.getDatePickerConfig();
        // Writes the window into the config's own date picker, so the report built below covers
        // startTs to endTs; the caller's ViewConfig keeps these values afterwards.
        datePicker.setStartTs(startTs);
        datePicker.setEndTs(endTs);
        ZoneId zoneId = ZoneId.of(viewConfig.getTzName());

        UUID selectedBusinessEntityId = viewConfig.getRowClickEntityId();
        BusinessEntity selectedBusinessEntity = businessEntityService.findEntityById(tenantId, selectedBusinessEntityId);
        // The entity's query is cast to TbBusinessEntityQuery, and its entity type later names the
        // target of each telemetry request.
        BusinessEntityType entityType = ((TbBusinessEntityQuery)selectedBusinessEntity.getQuery()).getEntityType();

        List<ViewField> allFields = viewConfig.getAllFields();
        // Exactly one date field is what validateViewConfig requires; with none, this throws
        // IllegalStateException.
        ViewField dateField = allFields.stream()
                .filter(ViewField::isVirtualDateField)
                .findAny()
                .orElseThrow(IllegalStateException::new);
        // Value fields are the non-date fields, minus any whose entity field is queried as the
        // entity id or entity name, so identifying columns are never sent as telemetry. View
        // fields with no entity field id are kept.
        List<ViewField> necessaryDataFields = allFields.stream()
                .filter(viewField -> !viewField.isVirtualDateField())
                .filter(viewField -> {
                    if(viewField.getEntityFieldId() == null) {
                        return true;
                    } else {
                        BusinessEntityField bef = businessEntityService.findEntityFieldById(viewField.getEntityFieldId());
                        return !Sets.newHashSet(FieldQueryType.ENTITY_ID, FieldQueryType.ENTITY_NAME).contains(bef.getQuery().getQueryType());
                    }
                })
                .collect(Collectors.toList());

        ViewReport report = viewService.buildView(viewConfig, tenantId, jwtToken);
        List<DataRow> dataRows = report.getRows();
        if(dataRows.isEmpty()) {
            log.info("The report returned empty data list therefore the job finishes immediately.");
            return;
        }
        // A non-empty report can still lack a date cell in every row; in that case there is
        // nothing to timestamp and the job ends.
        boolean atLeastOneDateValueExist = dataRows.stream()
                .anyMatch(row -> row.findCellByFieldId(dateField.getId()) != null);
        if(!atLeastOneDateValueExist) {
            log.info("The report returned data without date (no telemetry) therefore the job finishes immediately.");
            return;
        }

        Map<UUID, List<TbDataEntry>> itemIdToDataMap = new HashMap<>();

        for (DataRow dataRow : dataRows) {
            UUID itemId = dataRow.getEntityId().getId();
            // The entry list is created before the date check, so an entity whose rows all lack a
            // date still gets an empty list. The noData check and the send loop below skip such
            // lists.
            List<TbDataEntry> itemData = itemIdToDataMap.computeIfAbsent(itemId, key -> new ArrayList<>());
            DataCell timeCell = dataRow.findCellByFieldId(dateField.getId());
            if(timeCell == null || timeCell.getData() == null) {
                continue;
            }
            // The date grouping turns the cell's text, read in the view's time zone, into the
            // entry's timestamp. Each row of the same entity becomes its own entry under that
            // entity id.
            long ts = dateField.getDateGrouping().apply((String) timeCell.getData(), zoneId);
            Map<String, Object> valuesMap = new HashMap<>();
            for (ViewField dataField : necessaryDataFields) {
                DataCell dataCell = dataRow.findCellByFieldId(dataField.getId());
                // Missing or null values are left out instead of being sent as null, so an entry
                // may carry fewer keys than there are value fields.
                if(dataCell == null || dataCell.getData() == null) {
                    continue;
                }
                // The key comes from createFieldName, and the entity field created at the end uses
                // the same name.
                valuesMap.put(createFieldName(dataField), dataCell.getData());
            }

            itemData.add(new TbDataEntry(ts, valuesMap));
        }

        // True only when no row had non-null date data. This can happen after the earlier check
        // passed, because that check accepts a date cell whose data is null.
        boolean noData = itemIdToDataMap.values().stream().allMatch(List::isEmpty);
        if(noData) {
            log.info("Suddenly, prepared data list is empty (but report is not), so data sending is canceled.");
            return;
        }

        List<Mono<Boolean>> sendTelemetryRequests = new ArrayList<>();
        for (UUID itemId : itemIdToDataMap.keySet()) {
            List<TbDataEntry> dataEntries = itemIdToDataMap.get(itemId);
            if(!dataEntries.isEmpty()) {
                // One request per entity carrying all of its entries. The entity type string and
                // item id identify the target, and the job's token goes with the request.
                sendTelemetryRequests.add(tbRestDataSource.sendTelemetry(null, entityType.toString(), itemId, jwtToken, dataEntries));
            }
        }
        // Merges the requests, waits until every one completes and discards their Boolean results,
        // so a false result does not stop the field creation below. An error from any request is
        // rethrown by block, and the fields are then not created.
        Flux.merge(sendTelemetryRequests).collectList().block();
        // Registers an entity field for every value field, including fields that had no data in
        // this run.
        createBusinessEntityFieldByGivenData(selectedBusinessEntity, tenantId, necessaryDataFields);
    }

    /**
     * Throws BadConfiguredTaskException at the first rule the config breaks. Returning normally
     * means the config has a row-click entity, a single date field and at least one identifying
     * column, which saveTelemetryToTb relies on.
     */
    public void validateViewConfig(JwtSecurityUser user, ViewConfig viewConfig) {
        TenantId tenantId = user.getTenant();

        if(viewConfig.getRowClickEntityId() == null) {
            throw new BadConfiguredTaskException("There is no selected business entity by row click");
        }
        List<ViewField> allFields = viewConfig.getAllFields();

        List<ViewField> dateFieldList = allFields.stream()
                .filter(ViewField::isVirtualDateField)
                .collect(Collectors.toList());
        if(dateFieldList.size() != 1) {
            throw new BadConfiguredTaskException("The view config must have only (and at least) one date field.");
        } else {
            ViewField dateField = dateFieldList.iterator().next();
            // A grouping passes only if it is not RAW and getFullType returns that same grouping
            // unchanged.
            if(dateField.getDateGrouping() == DateAggregationType.RAW || dateField.getDateGrouping() != DateAggregationType.getFullType(dateField.getDateGrouping())) {
                throw new BadConfiguredTaskException("The date field must have full type.");
            }
        }

        // Non-batch calculated fields are rejected outright. The batch ones are then preprocessed
        // for this tenant before the entity check below.
        List<ViewField> calculatedFields = allFields.stream()
                .filter(vf -> vf.isCalculatedField() && !vf.isBatchCalculation())
                .collect(Collectors.toList());
        if (!calculatedFields.isEmpty()) {
            throw new BadConfiguredTaskException("The view config must not have not-batched calculated fields: "+Arrays.toString(calculatedFields.stream().map(ViewField::getLabel).toArray()));
        }
        List<ViewField> batchCalculatedFields = allFields.stream()
                .filter(vf -> vf.isCalculatedField() && vf.isBatchCalculation())
                .collect(Collectors.toList());
        batchCalculatedFields.forEach(vf -> scriptFieldPreprocessor.process(vf, tenantId));

        UUID selectedBusinessEntityId = viewConfig.getRowClickEntityId();
        BusinessEntity selectedBusinessEntity = businessEntityService.findEntityById(tenantId, selectedBusinessEntityId);
        for (ViewField batchCalculatedField : batchCalculatedFields) {
            // Every batch calculated field must belong to the row-click entity, and the error
            // message names that entity.
            if (!selectedBusinessEntityId.equals(batchCalculatedField.getBusinessEntityId())) {
                throw new BadConfiguredTaskException("Batch calculation fields must refer to selected business entity: " + selectedBusinessEntity.getName());
            }
        }

        // Ids of the selected entity's fields that are queried as entity id or entity name.
        List<UUID> neededUsualFieldIds = selectedBusinessEntity.getFields().stream()
                .filter(bef -> Sets.newHashSet(FieldQueryType.ENTITY_ID, FieldQueryType.ENTITY_NAME).contains(bef.getQuery().getQueryType()))
                .map(BusinessEntityField::getId)
                .collect(Collectors.toList());
        // Entity field ids of the plain view fields, meaning those that are neither date nor
        // calculated fields.
        List<UUID> presentUsualFieldIds = allFields.stream()
                .filter(vf -> !vf.isVirtualDateField() && !vf.isCalculatedField())
                .map(ViewField::getEntityFieldId)
                .collect(Collectors.toList());
        // Passes when any needed id appears among the view's plain fields. If the entity has no id
        // or name field at all, the loop never runs and the check fails.
        boolean atLeastOne = false;
        for (UUID neededUsualFieldId : neededUsualFieldIds) {
            atLeastOne = atLeastOne || presentUsualFieldIds.contains(neededUsualFieldId);
        }
        if(!atLeastOne) {
            throw new BadConfiguredTaskException("The view config must have at least name or id field of selected business entity.");
        }
    }

    /**
     * Builds the telemetry key and entity field name from Trendz_, the aggregation type's string,
     * an underscore and the label. For example, a label Temp whose aggregation type prints as X
     * gives Trendz_X_Temp. Two value fields with the same label and aggregation type produce the
     * same key, so in an entry the later one overwrites the earlier.
     */
    private String createFieldName(ViewField viewField) {
        return "Trendz_"+viewField.getAggregationType().toString()+"_"+viewField.getLabel();
    }

    /**
     * Adds a NUMERIC telemetry field for each value field unless the entity already has a field
     * with that name, matching by name only. The entity is saved after each addition. Because the
     * new field joins the same list, a repeated name later in this call is found and skipped.
     */
    private void createBusinessEntityFieldByGivenData(BusinessEntity selectedBusinessEntity, TenantId tenantId, List<ViewField> necessaryDataFields) {
        for (ViewField necessaryDataField : necessaryDataFields) {
            String newName = createFieldName(necessaryDataField);
            boolean alreadyExists = selectedBusinessEntity.getFields().stream()
                    .anyMatch(businessEntityField -> businessEntityField.getName().equals(newName));
            if(!alreadyExists) {
                BusinessEntityField newEntityField = new BusinessEntityField();
                newEntityField.setId(TimeStampUUIDGenerator.generateId());
                newEntityField.setBusinessEntityId(selectedBusinessEntity.getId());
                newEntityField.setName(newName);
                newEntityField.setType(FieldType.NUMERIC);
                newEntityField.setQuery(new TbBusinessEntityFieldQuery(FieldQueryType.TELEMETRY, newName, null));

                selectedBusinessEntity.getFields().add(newEntityField);
                businessEntityService.save(tenantId, selectedBusinessEntity);
            }
        }
    }
}
