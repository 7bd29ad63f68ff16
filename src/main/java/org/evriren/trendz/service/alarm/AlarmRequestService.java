/*
 * Builds a time-bucketed alarm summary for a tenant by running one view query per business entity
 * through the view service and folding the results together. buildAlarmReport drives the flow: it
 * mints one view-field id per AlarmField, turns each entity into a ViewConfig whose columns are
 * those fields, decodes each report row into a TbAlarmData, and groups those by start time
 * truncated to the request's rangeBy unit. The per-entity bucket summaries are then merged bucket
 * by bucket across entities, and customer names are looked up for every customer id that appears.
 * The field-id maps, the item-name map and the list of per-entity results are local to one call
 * and passed to the private helpers as arguments, so the service itself holds only its injected
 * collaborators.
 */
package org.evriren.trendz.service.alarm;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.alarm.AlarmSeverity;
import org.evriren.server.common.data.alarm.AlarmStatus;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.CacheSettings;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.DateFormatUtil;
import org.evriren.trendz.domain.definition.view.config.DatePickerConfig;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.DataCell;
import org.evriren.trendz.domain.runtime.DataRow;
import org.evriren.trendz.domain.runtime.ViewReport;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.service.alarmfield.AlarmField;
import org.evriren.trendz.service.alarmfield.TbAlarmData;
import org.evriren.trendz.service.definition.BusinessEntityService;
import org.evriren.trendz.service.provider.TbCustomerRelationService;
import org.evriren.trendz.service.view.ViewService;
import org.evriren.trendz.task.Task;
import org.evriren.trendz.task.TaskService;

@Service
public class AlarmRequestService {
    private static final Logger log = LoggerFactory.getLogger(AlarmRequestService.class);

    @Autowired
    private TaskService taskService;

    /**
     * Source of the tenant's business entities; each entity gets its own view query.
     */
    @Autowired
    private BusinessEntityService businessEntityService;

    /**
     * Runs the per-entity ViewConfig built in createViewConfig and returns the rows that the alarm
     * data is decoded from.
     */
    @Autowired
    private ViewService viewService;

    /**
     * Supplies the customer id-to-name dictionary that makeCustomerMap reads, fetched with the
     * caller's JWT.
     */
    @Autowired
    private TbCustomerRelationService tbCustomerRelationService;

    /**
     * Returns entity names, customer names, item names and the merged per-bucket alarm statistics.
     * The tenant id selects the entities and view data, and the JWT goes to both the view service
     * and the customer lookup. Entities whose view comes back empty add no statistics but still
     * appear in the entity-name map.
     */
    public AlarmReport buildAlarmReport(AlarmRequest request, Task task, TenantId tenantId, String jwtToken) {

        // alarm field viewfield gen
        Map<UUID, AlarmField> viewFieldIdToAlarmFieldMap = new HashMap<>();
        // Both directions are kept: the forward map names the columns when each ViewConfig is
        // built, and the reverse map turns each report cell back into its AlarmField.
        Map<AlarmField, UUID> alarmFieldToViewFieldIdMap = new HashMap<>();
        // Ids are generated fresh on each call and shared by every entity's ViewConfig within that
        // call, so a single reverse map decodes all the reports.
        for (AlarmField field : AlarmField.values()) {
            // generate id by timestamp
            UUID id = TimeStampUUIDGenerator.generateId();
            viewFieldIdToAlarmFieldMap.put(id, field);
            alarmFieldToViewFieldIdMap.put(field, id);
        }

        // gather business entities
        List<BusinessEntity> allEntities = businessEntityService.getAllEntities(tenantId);
        // Filled for every entity, including those skipped below because their report is empty.
        Map<UUID, String> entityIdToEntityNameMap = new HashMap<>();
        for (BusinessEntity entity : allEntities) {
            entityIdToEntityNameMap.put(entity.getId(), entity.getName());
        }

        // process all of business entities
        Map<UUID, String> itemIdToItemNameMap = new HashMap<>();
        List<AlarmAggregatedData> aggregatedData = new ArrayList<>();
        for (BusinessEntity entity : allEntities) {
            ViewConfig viewConfig = createViewConfig(request, entity, alarmFieldToViewFieldIdMap);
            ViewReport report = viewService.buildView(viewConfig, tenantId, jwtToken);
            // A report with exactly one row whose cells all hold null counts as no data; decoding
            // such a row would throw at the first non-customer field, because only CUSTOMER
            // accepts null.
            if (isReportEmpty(report)) {
                continue;
            }
            List<TbAlarmData> alarmDataList = extractAlarmsFromViewReport(viewFieldIdToAlarmFieldMap, report);
            // All entities write into one item map, so an item id that appears in several reports
            // keeps the name from the last report processed.
            fillItemMapByReport(itemIdToItemNameMap, report);
            // Each entity gets its own bucket map keyed by truncated start time; keys from
            // different entities line up because every entity uses the same rangeBy unit and time
            // zone.
            AlarmAggregatedData tsToAggregatedAlarmMap = aggregateRawAlarms(alarmDataList, request.getDatePickerConfig(), request.getTzName(), entity);
            aggregatedData.add(tsToAggregatedAlarmMap);
        }

        // Merges the per-entity bucket maps into one summary per bucket key;
        // aggregateAggregatedAlarms describes how the averages combine.
        Map<Long, AlarmAggregatedInfo> aggregatedAlarms = aggregateAggregatedAlarms(aggregatedData);
        // Customer names are resolved only for ids that occur in the merged buckets.
        Map<UUID, String> idToNameMap = makeCustomerMap(jwtToken, aggregatedAlarms.values());
        return AlarmReport.builder()
                .entityIdToEntityName(entityIdToEntityNameMap)
                .customerIdToCustomerName(idToNameMap)
                .itemIdToItemName(itemIdToItemNameMap)
                .alarmAggregatedInfo(aggregatedAlarms)
                .build();
    }

    /**
     * Builds a view query for one entity with one column per AlarmField, each using UNIQ
     * aggregation and the shared id from alarmFieldToViewFieldIdMap, so returned cells can be
     * mapped back by view field id. Date range and time zone come straight from the request, so
     * every entity's view covers the same period.
     */
    private ViewConfig createViewConfig(AlarmRequest request, BusinessEntity entity, Map<AlarmField, UUID> alarmFieldToViewFieldIdMap) {

        // prepare view fields
        List<ViewField> alarmViewFieldList = new ArrayList<>();
        for (AlarmField alarmField : AlarmField.values()) {
            ViewField alarmViewField = new ViewField();
            alarmViewField.setId(alarmFieldToViewFieldIdMap.get(alarmField));
            alarmViewField.setLabel("Alarm view field: " + entity.getName() + ", " + alarmField);
            alarmViewField.setAlarmField(true);
            alarmViewField.setSelectedAlarmField(alarmField);
            alarmViewField.setAggregationType(FieldAggregation.UNIQ);
            alarmViewField.setBusinessEntityId(entity.getId());
            alarmViewFieldList.add(alarmViewField);
        }

        // prepare view config
        ViewConfig viewConfig = new ViewConfig();
        // Every config uses the same NULL_UUID id and fixed name, so configs for different
        // entities differ only in their field labels, field entity ids and rowClickEntityId.
        viewConfig.setId(EntityId.NULL_UUID);
        viewConfig.setName("<alarm report service viewconfig>");
        viewConfig.setxAxis(alarmViewFieldList);

        viewConfig.setDatePickerConfig(request.getDatePickerConfig());
        viewConfig.setTzName(request.getTzName());
        viewConfig.setRowClickEntityId(entity.getId());

        viewConfig.setCacheSettings(CacheSettings
                .builder()
                .useReportCache(true)
                .usePersistedCacheTelemetry(true)
                .cachingDateAggregation(DateAggregationType.FULL_DATE)
                .build());
        return viewConfig;
    }

    /**
     * Returns true only when the report has exactly one row and every cell in it is null. Zero
     * rows or several rows count as non-empty; zero rows then yields an empty alarm list and an
     * empty bucket map, so the merge adds nothing for that entity.
     */
    private boolean isReportEmpty(ViewReport report) {
        if (report.getRows().size() == 1) {

            // check data into single row
            DataRow row = report.getRows().iterator().next();
            // check data in single cells
            for (DataCell cell : row.getCells()) {
                if (cell.getData() != null) {
                    return false;
                }
            }
            return true;

        } else {
            return false;
        }
    }

    /**
     * Turns each report row into one TbAlarmData, taking the item id from the row's entity and
     * each value from the cell whose view field id maps to that AlarmField. Every cell's view
     * field id must be one of the ids minted in buildAlarmReport, because an unknown id gives a
     * null AlarmField and the switch then throws NullPointerException.
     */
    private List<TbAlarmData> extractAlarmsFromViewReport(Map<UUID, AlarmField> viewFieldIdToAlarmFieldMap, ViewReport report) {

        List<TbAlarmData> alarmDataList = new ArrayList<>();
        for (DataRow row : report.getRows()) {
            TbAlarmData alarmData = new TbAlarmData();
            alarmData.setItemId(row.getEntityId().getId());

            for (DataCell cell : row.getCells()) {
                AlarmField alarmField = viewFieldIdToAlarmFieldMap.get(cell.getViewFieldId());
                Object data = cell.getData();
                // Only CUSTOMER accepts null data, stored as NULL_UUID; the other cases call
                // toString or longValue on the value, so those cells must hold data. Time fields
                // accept any Number and keep its long value.
                switch (alarmField) {
                    case CUSTOMER -> {
                        if (data == null) { // if no customer: set no customer
                            alarmData.setCustomerId(EntityId.NULL_UUID);
                        } else {
                            // A customer value must be a UUID string, otherwise UUID.fromString
                            // throws IllegalArgumentException.
                            alarmData.setCustomerId(UUID.fromString(data.toString()));
                        }
                    }
                    case TYPE -> alarmData.setType(data.toString());
                    case START_TIME -> alarmData.setStartTs(((Number) data).longValue());
                    // Severity and status text must match an enum constant name exactly, otherwise
                    // valueOf throws IllegalArgumentException.
                    case SEVERITY -> alarmData.setSeverity(AlarmSeverity.valueOf(data.toString()));
                    case CREATED_TIME -> alarmData.setCreatedTime(((Number)data).longValue());
                    case STATUS -> alarmData.setStatus(AlarmStatus.valueOf(data.toString()));
                    case ACK_TIME -> alarmData.setAckTs(((Number) data).longValue());
                    case CLEAR_TIME -> alarmData.setClearTs(((Number) data).longValue());
                    case END_TIME -> alarmData.setEndTs(((Number) data).longValue());
                    default -> throw new TrendzInternalException("Unsupported alarm field:" + alarmData);
                }
            }

            // save data
            alarmDataList.add(alarmData);
        }
        return alarmDataList;
    }

    /**
     * Records each row's item id and name; a later report overwrites an earlier entry for the same
     * id.
     */
    private void fillItemMapByReport(Map<UUID, String> itemIdToItemNameMap, ViewReport report) {
        for (DataRow row : report.getRows()) {
            itemIdToItemNameMap.put(row.getEntityId().getId(), row.getEntityName());
        }
    }

    /**
     * Groups one entity's alarms into buckets by start time truncated to the date picker's rangeBy
     * unit in the given zone, then computes per-bucket counts and average acknowledge and clear
     * durations. The result maps each bucket key to an AlarmAggregatedInfo whose two entity maps
     * hold only this entity.
     */
    private AlarmAggregatedData aggregateRawAlarms(List<TbAlarmData> alarmDataList,
                                                   DatePickerConfig datePicker,
                                                   String tzName,
                                                   BusinessEntity businessEntity) {
        // generate hourly/daily/... grouping by start time
        ZoneId zoneId = ZoneId.of(tzName);
        String unit = datePicker.getRangeBy();

        // The zone was resolved just above by ZoneId.of, which throws for an unknown name before
        // any grouping happens.
        Map<Long, List<TbAlarmData>> groupedAlarmData = new HashMap<>();
        // applyGroupFunction returns the truncated time as text, which Long.valueOf parses into
        // the bucket key, so that text must be a decimal number.
        for (TbAlarmData data : alarmDataList) {
            // separate by unit
            Long groupKey = Long.valueOf(applyGroupFunction(unit, data.getStartTs(), zoneId));
            List<TbAlarmData> groupedValues = groupedAlarmData.computeIfAbsent(groupKey, key -> new ArrayList<>());
            groupedValues.add(data);
        }

        Map<Long, AlarmAggregatedInfo> tsToAggregatedInfoMap = new HashMap<>();
        for (Long ts : groupedAlarmData.keySet()) {
            List<TbAlarmData> alarmGroup = groupedAlarmData.get(ts);

            Map<UUID, Integer> customerCount = new HashMap<>();
            Map<UUID, Integer> itemCount = new HashMap<>();
            Map<AlarmSeverity, Integer> severityCount = new HashMap<>();
            Map<AlarmStatus, Integer> statusCount = new HashMap<>();
            Map<String, Integer> typeCount = new HashMap<>();

            int ackCountAll = 0;
            int clearCountAll = 0;
            double aggAckDurationAll = 0.0;
            double aggClearDurationAll = 0.0;
            Map<String, Integer> aggAckCount = new HashMap<>();
            Map<String, Integer> aggClearCount = new HashMap<>();
            Map<String, Double> aggAckDuration = new HashMap<>();
            Map<String, Double> aggClearDuration = new HashMap<>();

            for (TbAlarmData alarmData : alarmGroup) {
                // Each count map uses the same read-then-put pattern: computeIfAbsent seeds a
                // missing key with 0, then put stores the incremented value. For two alarms of the
                // same customer, the entry goes 0, 1, 2.
                Integer customerCountPrev = customerCount.computeIfAbsent(alarmData.getCustomerId(), key -> 0);
                Integer itemCountPrev = itemCount.computeIfAbsent(alarmData.getItemId(), key -> 0);
                Integer severityCountPrev = severityCount.computeIfAbsent(alarmData.getSeverity(), key -> 0);
                Integer statusCountPrev = statusCount.computeIfAbsent(alarmData.getStatus(), key -> 0);
                Integer typeCountPrev = typeCount.computeIfAbsent(alarmData.getType(), key -> 0);

                customerCount.put(alarmData.getCustomerId(), customerCountPrev + 1);
                itemCount.put(alarmData.getItemId(), itemCountPrev + 1);
                severityCount.put(alarmData.getSeverity(), severityCountPrev + 1);
                statusCount.put(alarmData.getStatus(), statusCountPrev + 1);
                typeCount.put(alarmData.getType(), typeCountPrev + 1);

                // A zero ackTs means the alarm was not acknowledged; only acknowledged alarms add
                // to the counts and durations, which are measured from startTs. Example: type A
                // alarms with start 1000 and ack 4000, and start 2000 and ack 3000, give durations
                // 3000 and 1000.
                if (alarmData.getAckTs() != 0) {
                    long ackDuration = alarmData.getAckTs() - alarmData.getStartTs();
                    Double aggAckDurationPrev = aggAckDuration.computeIfAbsent(alarmData.getType(), key -> 0.0);
                    Integer aggAckCountPrev = aggAckCount.computeIfAbsent(alarmData.getType(), key -> 0);

                    ackCountAll += 1;
                    aggAckDurationAll += ackDuration;
                    aggAckCount.put(alarmData.getType(), aggAckCountPrev + 1);
                    aggAckDuration.put(alarmData.getType(), aggAckDurationPrev + ackDuration);
                }

                // Clear durations follow the same rule and count only alarms with a non-zero
                // clearTs.
                if (alarmData.getClearTs() != 0) {
                    long clearDuration = alarmData.getClearTs() - alarmData.getStartTs();
                    Double aggClearDurationPrev = aggClearDuration.computeIfAbsent(alarmData.getType(), key -> 0.0);
                    Integer aggClearCountPrev = aggClearCount.computeIfAbsent(alarmData.getType(), key -> 0);

                    clearCountAll += 1;
                    aggClearDurationAll += clearDuration;
                    aggClearCount.put(alarmData.getType(), aggClearCountPrev + 1);
                    aggClearDuration.put(alarmData.getType(), aggClearDurationPrev + clearDuration);
                }
            }

            // Turns the totals into means; in the example, 4000 / 2 gives 2000. If no alarm in the
            // bucket was acknowledged or cleared, this is 0.0 divided by 0, which is NaN in double
            // arithmetic. aggregateAggregatedAlarms reads a duration only when its matching count
            // is non-zero, so such NaN values are not summed there.
            aggAckDurationAll /= ackCountAll;
            aggClearDurationAll /= clearCountAll;
            // Per-type means never divide by zero, because a type gets a duration entry only in
            // the same branch that gives it a count entry. In the example, type A becomes 4000 / 2
            // = 2000.
            for (String type : aggAckDuration.keySet()) {
                Double aggAckDurationPrev = aggAckDuration.get(type);
                aggAckDuration.put(type, aggAckDurationPrev / aggAckCount.get(type));
            }

            for (String type : aggClearDuration.keySet()) {
                Double aggClearDurationPrev = aggClearDuration.get(type);
                aggClearDuration.put(type, aggClearDurationPrev / aggClearCount.get(type));
            }

            // Map.of makes the two entity maps immutable single-entry maps, and typeCount is the
            // same map object in two fields; the merge step only reads them and sums into new
            // HashMaps.
            AlarmAggregatedInfo aggregatedInfo = AlarmAggregatedInfo.builder()
                    .entityByTypeCount(Map.of(businessEntity.getId(), typeCount))
                    .entityCount(Map.of(businessEntity.getId(), alarmGroup.size()))
                    .customerCount(customerCount)
                    .itemCount(itemCount)
                    .severityCount(severityCount)
                    .statusCount(statusCount)
                    .typeCount(typeCount)
                    .ackCountAll(ackCountAll)
                    .clearCountAll(clearCountAll)
                    .aggregatedAckDurationAll(aggAckDurationAll)
                    .aggregatedClearDurationAll(aggClearDurationAll)
                    .aggregatedAckCount(aggAckCount)
                    .aggregatedClearCount(aggClearCount)
                    .aggregatedAckDuration(aggAckDuration)
                    .aggregatedClearDuration(aggClearDuration)
                    .build();

            tsToAggregatedInfoMap.put(ts, aggregatedInfo);
        }

        // The entity id and name travel with the bucket map, but the merge step reads only the
        // bucket map.
        return AlarmAggregatedData
                .builder()
                .businessEntityId(businessEntity.getId())
                .businessEntityName(businessEntity.getName())
                .tsToAggregatedInfoMap(tsToAggregatedInfoMap)
                .build();
    }

    /**
     * Truncates a timestamp through DateFormatUtil to its minute, hour, day, week or month in the
     * given zone, always with a step of 1. Any other rangeBy, including null or blank, ends in
     * TrendzInternalException. The blank check also keeps a null string out of the switch, which
     * would otherwise throw NullPointerException.
     */
    private String applyGroupFunction(String rangeBy, long ts, ZoneId zoneId) {
        if (StringUtils.isNoneBlank(rangeBy)) {
            switch (rangeBy) {
                case "minute": {
                    return DateFormatUtil.truncateMinute(ts, 1, zoneId);
                }
                case "hour": {
                    return DateFormatUtil.truncateHour(ts, 1, zoneId);
                }
                case "day": {
                    return DateFormatUtil.truncateDay(ts, 1, zoneId);
                }
                case "week": {
                    return DateFormatUtil.truncateWeek(ts, 1, zoneId);
                }
                case "month": {
                    return DateFormatUtil.truncateMonth(ts, 1, zoneId);
                }
            }
        }
        throw new TrendzInternalException("group function error");
    }

    /**
     * Merges the per-entity bucket maps in two passes: first it collects each entity's info under
     * its bucket key, then it sums counts and combines averages per key. Only keys that appear for
     * at least one entity are in the result.
     */
    private Map<Long, AlarmAggregatedInfo> aggregateAggregatedAlarms(
            List<AlarmAggregatedData> alarmAggregatedData) {
        Map<Long, List<AlarmAggregatedInfo>> tsToInfoListMap = new HashMap<>();

        // Pass 1: Group AlarmAggregatedInfo by their timestamp
        for (AlarmAggregatedData data : alarmAggregatedData) {
            for (Long ts : data.getTsToAggregatedInfoMap().keySet()) {
                AlarmAggregatedInfo info = data.getTsToAggregatedInfoMap().get(ts);
                tsToInfoListMap
                        .computeIfAbsent(ts, key -> new ArrayList<>())
                        .add(info);
            }
        }

        // Pass 2: Aggregate grouped AlarmAggregatedInfo by timestamps
        Map<Long, AlarmAggregatedInfo> tsToInfoMap = new HashMap<>();
        // Each key has two kinds of accumulator: ackCountAll and the other totals sum alarm counts
        // across entities, while the current* counters count how many entities contributed, and
        // those counters are the divisors for the combined averages.
        for (Long ts : tsToInfoListMap.keySet()) {
            List<AlarmAggregatedInfo> alarmAggregatedInfoList = tsToInfoListMap.get(ts);

            Map<UUID, Map<String, Integer>> entityByTypeCount = new HashMap<>();
            Map<UUID, Integer> entityCount = new HashMap<>();
            Map<UUID, Integer> customerCount = new HashMap<>();
            Map<UUID, Integer> itemCount = new HashMap<>();
            Map<AlarmSeverity, Integer> severityCount = new HashMap<>();
            Map<AlarmStatus, Integer> statusCount = new HashMap<>();
            Map<String, Integer> typeCount = new HashMap<>();
            int currentAckCountAll = 0;
            int currentClearCountAll = 0;
            Map<String, Integer> currentAckCount = new HashMap<>();
            Map<String, Integer> currentClearCount = new HashMap<>();

            int ackCountAll = 0;
            int clearCountAll = 0;
            double aggAckDurationAll = 0.0;
            double aggClearDurationAll = 0.0;
            Map<String, Integer> aggAckCount = new HashMap<>();
            Map<String, Integer> aggClearCount = new HashMap<>();
            Map<String, Double> aggAckDuration = new HashMap<>();
            Map<String, Double> aggClearDuration = new HashMap<>();

            for (AlarmAggregatedInfo info : alarmAggregatedInfoList) {

                // fill entity/type map
                for (UUID uuid : info.getEntityByTypeCount().keySet()) {

                    Map<String, Integer> entityTypeCount = info.getEntityByTypeCount().get(uuid);
                    for (String type : entityTypeCount.keySet()) {
                        Integer delta = entityTypeCount.get(type);
                        // The nested computeIfAbsent calls create the inner map for the entity and
                        // seed the type with 0 before this entity's count is added.
                        Integer prev = entityByTypeCount
                                .computeIfAbsent(uuid, key -> new HashMap<>())
                                .computeIfAbsent(type, key -> 0);

                        entityByTypeCount.get(uuid).put(type, prev + delta);
                    }
                }

                // fill-calc map:: (uuid -> Integer)
                for (UUID uuid : info.getEntityCount().keySet()) {
                    Integer prev = entityCount.computeIfAbsent(uuid, key -> 0);
                    entityCount.put(uuid, prev + info.getEntityCount().get(uuid));
                }

                for (UUID uuid : info.getCustomerCount().keySet()) {
                    Integer prev = customerCount.computeIfAbsent(uuid, key -> 0);
                    customerCount.put(uuid, prev + info.getCustomerCount().get(uuid));
                }

                for (UUID uuid : info.getItemCount().keySet()) {
                    Integer prev = itemCount.computeIfAbsent(uuid, key -> 0);
                    itemCount.put(uuid, prev + info.getItemCount().get(uuid));
                }

                // fill-calc map:: (Enum -> Integer)
                for (AlarmSeverity value : AlarmSeverity.values()) {
                    if (info.getSeverityCount().get(value) != null) {
                        Integer prev = severityCount.computeIfAbsent(value, key -> 0);
                        severityCount.put(value, prev + info.getSeverityCount().get(value));
                    }
                }

                for (AlarmStatus value : AlarmStatus.values()) {
                    if (info.getStatusCount().get(value) != null) {
                        Integer prev = statusCount.computeIfAbsent(value, key -> 0);
                        statusCount.put(value, prev + info.getStatusCount().get(value));
                    }
                }

                // fill-calc map:: (String -> Integer) / (String -> Double)
                for (String value : info.getTypeCount().keySet()) {
                    Integer prev = typeCount.computeIfAbsent(value, key -> 0);
                    typeCount.put(value, prev + info.getTypeCount().get(value));
                }

                // do summing-calc different values
                if (info.getAckCountAll() != 0) {
                    currentAckCountAll += 1;
                    ackCountAll += info.getAckCountAll();
                    // Adds the entity's average, not its total, so the final value is a mean of
                    // per-entity means. Example: entity X averaged 2000 over 2 acks and Y averaged
                    // 500 over 1; ackCountAll becomes 3, and the combined average is (2000 + 500)
                    // / 2 = 1250.
                    aggAckDurationAll += info.getAggregatedAckDurationAll();

                    for (String type : info.getAggregatedAckCount().keySet()) {
                        Integer prevCount = aggAckCount.computeIfAbsent(type, key -> 0);
                        aggAckCount.put(type, prevCount + info.getAggregatedAckCount().get(type));

                        // currentAckCount counts the entities that acknowledged this type, and it
                        // divides the summed per-type averages below.
                        Integer prevCurrent = currentAckCount.computeIfAbsent(type, key -> 0);
                        currentAckCount.put(type, prevCurrent + 1);
                    }

                    // For maps built by aggregateRawAlarms, the duration keys match the count
                    // keys, so each summed type has a non-zero divisor in currentAckCount.
                    for (String type : info.getAggregatedAckDuration().keySet()) {
                        Double prev = aggAckDuration.computeIfAbsent(type, key -> 0.0);
                        aggAckDuration.put(type, prev + info.getAggregatedAckDuration().get(type));
                    }

                }

                // Clear statistics combine the same way as the acknowledge statistics above.
                if (info.getClearCountAll() != 0) {
                    currentClearCountAll += 1;
                    clearCountAll += info.getClearCountAll();
                    aggClearDurationAll += info.getAggregatedClearDurationAll();

                    for (String type : info.getAggregatedClearCount().keySet()) {
                        Integer prev = aggClearCount.computeIfAbsent(type, key -> 0);
                        aggClearCount.put(type, prev + info.getAggregatedClearCount().get(type));

                        Integer prevCurrent = currentClearCount.computeIfAbsent(type, key -> 0);
                        currentClearCount.put(type, prevCurrent + 1);
                    }

                    for (String type : info.getAggregatedClearDuration().keySet()) {
                        Double prev = aggClearDuration.computeIfAbsent(type, key -> 0.0);
                        aggClearDuration.put(type, prev + info.getAggregatedClearDuration().get(type));
                    }
                }
            }

            // finalize global duration calculations
            if (currentAckCountAll != 0) {
                // These guards leave a sum at 0.0 when no entity in the bucket acknowledged or
                // cleared anything, so there is no division by zero.
                aggAckDurationAll /= currentAckCountAll;
            }
            if (currentClearCountAll != 0) {
                aggClearDurationAll /= currentClearCountAll;
            }

            // Example for type A from entities X (2000) and Y (500): the sum 2500 divided by
            // currentAckCount 2 gives 1250.
            for (String type : aggAckDuration.keySet()) {
                Double aggAckDurationPrev = aggAckDuration.get(type);
                aggAckDuration.put(type, aggAckDurationPrev / currentAckCount.get(type));
            }
            for (String type : aggClearDuration.keySet()) {
                Double aggClearDurationPrev = aggClearDuration.get(type);
                aggClearDuration.put(type, aggClearDurationPrev / currentClearCount.get(type));
            }

            // save calculating result
            AlarmAggregatedInfo aggregatedInfo = AlarmAggregatedInfo.builder()
                    .entityByTypeCount(entityByTypeCount)
                    .entityCount(entityCount)
                    .customerCount(customerCount)
                    .itemCount(itemCount)
                    .severityCount(severityCount)
                    .statusCount(statusCount)
                    .typeCount(typeCount)
                    .ackCountAll(ackCountAll)
                    .clearCountAll(clearCountAll)
                    .aggregatedAckDurationAll(aggAckDurationAll)
                    .aggregatedClearDurationAll(aggClearDurationAll)
                    .aggregatedAckCount(aggAckCount)
                    .aggregatedClearCount(aggClearCount)
                    .aggregatedAckDuration(aggAckDuration)
                    .aggregatedClearDuration(aggClearDuration)
                    .build();
            tsToInfoMap.put(ts, aggregatedInfo);
        }

        return tsToInfoMap;
    }

    /**
     * Fetches the whole customer dictionary once, then keeps only the ids found in any bucket's
     * customerCount. An id missing from the dictionary is stored with a null name; this includes
     * NULL_UUID, which marks alarms with no customer, unless the dictionary has an entry for it.
     */
    private Map<UUID, String> makeCustomerMap(String jwtToken, Collection<AlarmAggregatedInfo> values) {
        Map<UUID, String> customerDictionary = tbCustomerRelationService.getCustomerDictionary(jwtToken);
        Map<UUID, String> result = new HashMap<>();
        for (AlarmAggregatedInfo value : values) {
            for (UUID customerId : value.getCustomerCount().keySet()) {
                result.put(customerId, customerDictionary.get(customerId));
            }
        }
        return result;
    }
}
