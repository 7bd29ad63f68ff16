/*
 * Builds and carries the parameters of one view query: the time window, the zone, and the
 * configured fields sorted into regular, date aggregation, state and anomaly groups. The
 * ViewConfig constructor derives everything once: the zone with a UTC fallback, a validated start
 * and end in epoch milliseconds, the field groups, the first date grouping in enum order, state
 * splitting and the caching settings. The copy constructor clones an existing request shallowly.
 * The @JsonIgnore helpers compute per-field windows, the caching grouping, whether caching is
 * needed and extra entity ids from settings, without changing stored state.
 */
package org.evriren.trendz.service.view.proto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.CacheSettings;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.DatePickerConfig;
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.definition.view.config.ViewType;
import org.evriren.trendz.exception.BadConfiguredTaskException;
import org.evriren.trendz.tools.DateTimeUtils;

@Data
public class ViewRequest {

    /**
     * Used only by getEndTs, to warn about end times in the future.
     */
    private static final Logger log = LoggerFactory.getLogger(ViewRequest.class);

    /**
     * Only these two groupings pass the check in getCachingDateAggregationType; any other value,
     * null included, makes that getter throw.
     */
    private static final Set<DateAggregationType> allowedCachingTypes = Sets.newHashSet(DateAggregationType.FULL_HOUR, DateAggregationType.FULL_DATE);

    private UUID rootEntityId;
    private UUID rowClickEntityId;
    private List<ViewField> fields;
    private List<ViewField> dateAggregationFields;
    private List<ViewField> stateFields;
    private List<ViewField> anomalyFields;
    private List<RuntimeFilterField> runtimeFilters;
    private DatePickerConfig datePickerConfig;
    /**
     * Set by defineMinDateAggregation and null when there are no date aggregation fields; it
     * drives the delta shift in getStartTs and the full type weighed for caching.
     */
    private DateAggregationType minimalDateAggregation;
    private JsonNode settings;
    private boolean streamProcessingEnabled;
    private boolean cacheItemTelemetry;
    private boolean ownerRequired;
    private boolean splitStates;
    private boolean fillGap;
    private boolean previewRequest;
    private int previewItemCount;
    private boolean usePersistedCacheTelemetry;
    /**
     * Raw value from the cache settings; read it through getCachingDateAggregationType, which
     * validates it and may return a different grouping.
     */
    private DateAggregationType cachingDateAggregationType;

    /**
     * Window bounds in epoch milliseconds, checked by validateTimeRange to be non-zero with start
     * strictly before end.
     */
    private long startTs;
    private long endTs;

    private ZoneId zoneId;

    public ViewRequest() {
    }

    /**
     * Shallow copy of every instance field: lists, configs and the settings node are shared with
     * the source, so mutating a list through one request also affects the other.
     */
    public ViewRequest(ViewRequest that) {
        this.rootEntityId = that.rootEntityId;
        this.rowClickEntityId = that.rowClickEntityId;
        this.anomalyFields = that.anomalyFields;
        this.fields = that.fields;
        this.dateAggregationFields = that.dateAggregationFields;
        this.stateFields = that.stateFields;
        this.runtimeFilters = that.runtimeFilters;
        this.datePickerConfig = that.datePickerConfig;
        this.startTs = that.startTs;
        this.endTs = that.endTs;
        this.zoneId = that.zoneId;
        this.settings = that.settings;
        this.streamProcessingEnabled = that.streamProcessingEnabled;
        this.cacheItemTelemetry = that.cacheItemTelemetry;
        this.ownerRequired = that.ownerRequired;
        this.splitStates = that.splitStates;
        this.fillGap = that.fillGap;
        this.previewRequest = that.previewRequest;
        this.previewItemCount = that.previewItemCount;
        this.minimalDateAggregation = that.minimalDateAggregation;
        this.usePersistedCacheTelemetry = that.usePersistedCacheTelemetry;
        this.cachingDateAggregationType = that.cachingDateAggregationType;
    }

    /**
     * The order of steps matters, because later steps read fields that earlier ones set.
     */
    public ViewRequest(ViewConfig config) {
        ZoneId zoneId;
        try {
            // "Europe/Kyiv" is resolved through the "Europe/Kiev" id; unknown zones fall back to UTC
            if ("Europe/Kyiv".equals(config.getTzName())){
                zoneId = ZoneId.of("Europe/Kiev");
            }else {
                // A null name also lands in the catch, since ZoneId.of rejects null with an
                // exception.
                zoneId  = ZoneId.of(config.getTzName());
            }
        } catch (Exception e) {
            zoneId = ZoneId.of("UTC");
        }

        this.rootEntityId = config.getRootEntityId();
        this.rowClickEntityId = config.getRowClickEntityId();
        this.datePickerConfig = config.getDatePickerConfig();
        // The config must carry a date picker. The pair is built with the resolved zone, so the
        // Kyiv alias and the UTC fallback apply here too.
        Pair<Long, Long> startEndPair = this.datePickerConfig.buildStartEndPair(zoneId);
        // Checked before anything is stored; a bad range aborts construction with
        // BadConfiguredTaskException.
        validateTimeRange(startEndPair.getLeft(), startEndPair.getRight());
        this.startTs = startEndPair.getLeft();
        this.endTs = startEndPair.getRight();
        this.zoneId = zoneId;
        this.runtimeFilters = config.getRuntimeFilters();
        this.settings = config.getSettings();
        this.fields = config.getAllFields();

        // State and anomaly groups are taken from the full list before fields is narrowed below,
        // so a field can sit in more than one group.
        this.stateFields = fields.stream()
                .filter(ViewField::isStateField)
                .collect(Collectors.toList());
        // shouldSplitStates reads this.stateFields, so it must run after the assignment above.
        if (shouldSplitStates(this.stateFields, config)){
            this.splitStates = true;
        }

        // Must be collected before fields is narrowed, because the virtual date fields are gone
        // from it afterwards.
        this.dateAggregationFields = fields.stream()
                .filter(ViewField::isVirtualDateField)
                .collect(Collectors.toList());
        this.anomalyFields = fields.stream()
                .filter(ViewField::isAnomalyField)
                .collect(Collectors.toList());

        // From here on, fields holds only non-virtual fields; getAllFields rejoins them with
        // dateAggregationFields.
        this.fields = fields.stream()
                .filter(f -> !f.isVirtualDateField())
                .collect(Collectors.toList());
        this.streamProcessingEnabled = false;
        this.cacheItemTelemetry = false;

        // Needs dateAggregationFields and datePickerConfig, both already set.
        this.minimalDateAggregation = defineMinDateAggregation();
        this.previewRequest = config.isPreviewRequest();
        this.previewItemCount = config.getPreviewItemCount();

        CacheSettings cacheSettings = config.getCacheSettings();
        // The config must provide cache settings; a null here throws NullPointerException.
        this.usePersistedCacheTelemetry = cacheSettings.isUsePersistedCacheTelemetry();
        this.cachingDateAggregationType = cacheSettings.getCachingDateAggregation();

        // Gap filling is turned on only for heatmap views.
        this.fillGap = config.getViewType() == ViewType.HEATMAP;
    }

    /**
     * Walks the DateAggregationType constants in declaration order and returns the first one used
     * by any date aggregation field, so for fields grouped by two types the one declared earlier
     * wins. RAW is replaced by the grouping derived from the date picker, and with no date
     * aggregation fields the result is null.
     */
    private DateAggregationType defineMinDateAggregation() {
        DateAggregationType minType = null;
        if (!CollectionUtils.isEmpty(this.dateAggregationFields)){
            DateAggregationType[] values = DateAggregationType.values();
            Set<DateAggregationType> availableGroups = this.dateAggregationFields.stream()
                    .map(ViewField::getDateGrouping)
                    .collect(Collectors.toSet());
            for (DateAggregationType value :
                    values) {
                if (availableGroups.contains(value)) {
                    minType = value;
                    break;
                }
            }
        }

        if (minType == DateAggregationType.RAW){
            return DateAggregationType.getDateGroupingFromPicker(datePickerConfig);
        }

        return minType;
    }

    /**
     * Splitting is chosen in two cases. The first is a line view whose single state field is on
     * the x-axis with NONE aggregation. The second is exactly two state fields, one UNIQ and one
     * NONE. For example, aggregations [UNIQ, NONE] give true, while [UNIQ, UNIQ] or three fields
     * give false.
     */
    private boolean shouldSplitStates(List<ViewField> fields, ViewConfig config) {
        if (fields.size() == 1
                &&  config.getViewType() == ViewType.LINE) {

            // Same element as fields.get(0), since the constructor passes this.stateFields as
            // fields.
            ViewField stateField = this.stateFields.get(0);

            if (config.getxAxis().contains(stateField)
                    && stateField.getAggregationType() == FieldAggregation.NONE){
                return true;
            }
        }
        // A single state field that failed the line-view test also reaches this point, and is2Size
        // then makes the result false.
        boolean is2Size = fields.size() == 2;
        boolean hasUniq = fields.stream().anyMatch(f -> f.getAggregationType() == FieldAggregation.UNIQ);
        boolean hasNone = fields.stream().anyMatch(f -> f.getAggregationType() == FieldAggregation.NONE);
        return is2Size && hasUniq && hasNone;
    }

    /**
     * Zero counts as unset, so either bound at 0 fails; equal bounds such as (5000, 5000) also
     * fail, because start must come strictly before end.
     */
    private void validateTimeRange(long start, long end) {
        if (start == 0 || end == 0 || start >= end) {
            String message = String.format("Time range not valid (%s, %s) - [%s, %s]", start, end, DateTimeUtils.fromTs(start), DateTimeUtils.fromTs(end));
            throw new BadConfiguredTaskException(message);
        }
    }

    /**
     * Replaces the Lombok getter and is hidden from JSON. After checking that the configured value
     * is FULL_HOUR or FULL_DATE, it pairs that value with the full type of minimalDateAggregation
     * and returns whichever is declared first in DateAggregationType; when both are equal, that
     * value is returned.
     */
    @JsonIgnore
    public DateAggregationType getCachingDateAggregationType() {
        if (!allowedCachingTypes.contains(cachingDateAggregationType)){
            throw new BadConfiguredTaskException("The view request has unsupported caching date aggregation type: " + cachingDateAggregationType);
        }

        Set<DateAggregationType> options = Sets.newHashSet(cachingDateAggregationType, DateAggregationType.getFullType(this.minimalDateAggregation));
        for (DateAggregationType value :
                DateAggregationType.values()) {
            if (options.contains(value)) {
                return value;
            }
        }

        return null;
    }

    /**
     * Counts occurrences per entity field id: each field adds one for its own id, plus one more
     * for each condition entry, counted under the same field's id. The result is true when any
     * count exceeds one, e.g. two fields sharing an id, or a single field with one condition entry
     * (count 2).
     */
    @JsonIgnore
    public boolean isCacheRequired() {
        Map<UUID, AtomicInteger> fieldMap = new HashMap<>();
        this.getFields().forEach(f -> {
            fieldMap.computeIfAbsent(f.getEntityFieldId(), i -> new AtomicInteger()).incrementAndGet();
            if (MapUtils.isNotEmpty(f.getConditionFieldIds())) {
                f.getConditionFieldIds().values().forEach(cf -> {
                    fieldMap.computeIfAbsent(f.getEntityFieldId(), i -> new AtomicInteger()).incrementAndGet();
                });
            }
        });
        return fieldMap.entrySet().stream().anyMatch(e -> e.getValue().get() > 1);
    }


    /**
     * Parses the text of each element of the settings array missedGraphEntities as a UUID. An
     * absent key yields an empty set, duplicates collapse, and a malformed UUID string makes
     * UUID.fromString throw IllegalArgumentException.
     */
    @JsonIgnore
    public Set<UUID> getAdditionalEntityIds() {
        Set<UUID> ids = Sets.newHashSet();
        JsonNode settings = getSettings();
        JsonNode missedGraphEntities = settings.get("missedGraphEntities");
        if (missedGraphEntities != null && !missedGraphEntities.isMissingNode()) {
            for (JsonNode node : missedGraphEntities) {
                UUID uuid = UUID.fromString(node.textValue());
                ids.add(uuid);
            }
        }
        return ids;
    }

    /**
     * Builds a fresh list, regular fields first and then date aggregation fields, so callers can
     * modify it without touching the request's own lists.
     */
    @JsonIgnore
    public List<ViewField> getAllFields() {
        List<ViewField> allFields = new ArrayList<>();
        allFields.addAll(fields);
        allFields.addAll(dateAggregationFields);
        return allFields;
    }

    @JsonIgnore
    public boolean isDeltaFieldsPresent() {
        return getAllFields().stream().anyMatch(ViewField::isUseDelta);
    }

    /**
     * A null field gets the request start. Otherwise the field's own local time range replaces the
     * start, and a delta field is moved back one unit of minimalDateAggregation so that one extra
     * bucket before the window is read. For example, with a grouping that maps to DAYS, a start at
     * local midnight on the 10th becomes midnight on the 9th.
     */
    @JsonIgnore
    public long getStartTs(ViewField viewField) {
        if (viewField == null) {
            return startTs;
        }
        long startTs = this.startTs;
        if (viewField.getLocalTimeRange() != null) {
            startTs = viewField.getLocalTimeRange().buildStartEndPair(getZoneId()).getLeft();
        }

        if (viewField.isUseDelta()) {
            DateAggregationType timeAggregation = this.getMinimalDateAggregation();

            // Without a date aggregation there is no unit to shift by, so the start is returned
            // unchanged and the LATEST check below is skipped.
            if (timeAggregation == null) return startTs;

            if (viewField.getAggregationType() == FieldAggregation.LATEST) {
                throw new BadConfiguredTaskException("Delta is not applicable to LATEST field aggregation.");
            }
            ChronoUnit timeUnit = DateAggregationType.mapDateAggregationToChronoUnit(timeAggregation);
            // Subtracting in the request zone keeps calendar units such as days aligned with local
            // time across offset changes.
            ZonedDateTime startDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(startTs), getZoneId());
            startTs = startDate.minus(1, timeUnit).toInstant().toEpochMilli();
        }
        
        return startTs;
    }

    /**
     * Takes the field's local range end if there is one, else the request end, then clamps it to
     * the current time; e.g. an end one hour in the future returns now and logs a warning.
     */
    @JsonIgnore
    public long getEndTs(ViewField viewField) {
        long result;
        if (viewField == null || viewField.getLocalTimeRange() == null) {
            result = this.endTs;
        } else {
            result = viewField.getLocalTimeRange().buildStartEndPair(getZoneId()).getRight();
        }
        long currentTs = System.currentTimeMillis();
        if (currentTs < result) {
            // The guard skips building the two ZonedDateTime values when warnings are off.
            if (log.isWarnEnabled()) {
                ZonedDateTime currentTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(currentTs), zoneId);
                ZonedDateTime endTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(result), zoneId);
                log.warn("End time of the request is later then present time, current time = {}, end time = {}", currentTime, endTime);
            }
        }
        return Math.min(currentTs, result);
    }

}
