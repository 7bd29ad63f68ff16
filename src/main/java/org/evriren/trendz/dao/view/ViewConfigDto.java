/*
 * Maps one row of the view_config table to and from the ViewConfig domain object. from flattens a
 * ViewConfig: ids and scalars copy across, the cache and calculated-telemetry settings objects
 * spread into separate columns, and the x-axis, y-axis, series and hidden field groups merge into
 * one child list of ViewFieldDto, each tagged with its group and numbered within it. Nested
 * structures become JSON text through one shared Jackson ObjectMapper. toData reverses each step:
 * it sorts the child list, splits it by tag, turns null flags and counts into defaults and parses
 * the JSON columns. JSON failures in either direction become TrendzInternalException, and equals,
 * hashCode and toString cover every instance field.
 */
package org.evriren.trendz.dao.view;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.evriren.trendz.domain.definition.view.config.CacheSettings;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.DateAggregationUnit;
import org.evriren.trendz.domain.definition.view.config.DatePickerConfig;
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.domain.definition.view.config.SavingCalculatedTelemetrySettings;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewConfigDefinition;
import org.evriren.trendz.domain.definition.view.config.ViewType;
import org.evriren.trendz.exception.TrendzInternalException;

@Entity
@Table(name = "view_config")
public class ViewConfigDto {

    @Transient
    private final static ObjectMapper mapper = new ObjectMapper();

    /**
     * Primary key, copied from the ViewConfig by from, so the caller must supply it. from also
     * passes it to every child ViewFieldDto it creates.
     */
    @Id
    @Column(name = "id")
    private UUID id;

    /**
     * Copied unchanged in both directions, like customerId and collectionId below.
     */
    @Column(name = "tenant_id")
    private UUID tenantId;

    @Column(name = "customer_id")
    private UUID customerId;

    @Column(name = "collection_id")
    private UUID collectionId;

    /**
     * Copied unchanged in both directions; neither method parses or checks it.
     */
    @Column(name = "parent_path")
    private String parentPath;

    /**
     * A primitive, so a new instance starts as false. from copies isFavorite and toData copies it
     * back.
     */
    @Column(name = "is_favorite")
    private boolean favorite;

    private String name;

    /**
     * Holds the name() of a ViewType constant. toData converts it back with ViewType.valueOf, so
     * any stored string must match a constant exactly, including case.
     */
    private String viewType;

    /**
     * JSON text of a ViewConfigDefinition, written by from and parsed by toData. A null value
     * stays null in both directions.
     */
    private String configDefinition;

    /**
     * Copied unchanged in both directions, as is rowClickEntityId.
     */
    private UUID rootEntityId;

    private UUID rowClickEntityId;

    /**
     * Copied unchanged, like updatedAt; neither method sets or changes the timestamps. Both fields
     * take part in equals and hashCode.
     */
    private long createdAt;

    private long updatedAt;

    /**
     * One list holds the children of all four field groups, joined on the view_config_id column of
     * the child table. EAGER fetch fills the list when the row loads, and toData reads it without
     * further loading. CascadeType.ALL saves and deletes the children with this row, and
     * orphanRemoval deletes any child dropped from the list.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "view_config_id")
    private List<ViewFieldDto> allFields;

    /**
     * JSON array of RuntimeFilterField objects, or null. toData needs a TypeReference to read it
     * back with the right element type.
     */
    private String runtimeFilters;

    /**
     * Text form of a Jackson JsonNode. The length is raised to 100000 characters because the JPA
     * default for a String column is 255.
     */
    @Column(length = 100000)
    private String settings;

    /**
     * Boxed so the column can hold null, which toData reports as false through
     * BooleanUtils.toBoolean. usePersistedCacheTelemetry and autoRefreshCache behave the same way.
     */
    @Column(name = "enable_report_cache")
    private Boolean useReportCache;

    @Column(name = "enable_persisted_cache")
    private Boolean usePersistedCacheTelemetry;

    /**
     * EnumType.STRING stores the constant's name, not its ordinal. Reordering DateAggregationType
     * constants leaves stored rows readable, but renaming one does not.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "cache_time_unit")
    private DateAggregationType cachingDateAggregation;

    @Column(name = "auto_refresh_cache")
    private Boolean autoRefreshCache;

    /**
     * Passed through unchanged into CacheSettings.taskId.
     */
    @Column(name = "task_id")
    private UUID taskId;

    /**
     * Stored by constant name, like cachingDateAggregation; a null value stays null in
     * CacheSettings.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "refresh_frequency_time_unit")
    private DateAggregationUnit refreshFrequencyTimeUnit;

    /**
     * Boxed; toData turns null into 1, so a row saved without cache settings reads back with a
     * count of 1.
     */
    @Column(name = "refresh_frequency_time_unit_count")
    private Integer refreshFrequencyTimeUnitCount;

    /**
     * A primitive flag, so it reads false unless from copies a true isEnable().
     */
    @Column(name = "enable_calculated_telemetry_saving")
    private boolean enableCalculatedTelemetrySaving;

    /**
     * Passed through unchanged into SavingCalculatedTelemetrySettings.taskId.
     */
    @Column(name = "calculated_telemetry_saving_task_id")
    private UUID calculatedTelemetrySavingTaskId;

    /**
     * Stored by DateAggregationUnit constant name; a null value stays null.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "calculated_telemetry_saving_execution_time_unit")
    private DateAggregationUnit calculatedTelemetrySavingExecutionTimeUnit;

    /**
     * A primitive int, so a new instance starts at 0, which is also the value when the entity has
     * no saving settings.
     */
    @Column(name = "calculated_telemetry_saving_execution_time_unit_count")
    private int calculatedTelemetrySavingExecutionTimeUnitCount;

    /**
     * JSON text of a DatePickerConfig, with the same 100000-character length as settings.
     */
    @Column(length = 100000)
    private String datePickerConfig;

    /**
     * Copied unchanged in both directions.
     */
    private String tzName;

    /**
     * Builds a new ViewConfig from this row. First it sorts allFields in place, so the order of
     * this instance's list, and with it equals and hashCode, can differ after the call. allFields
     * must be non-null. Scalars are copied and the field groups rebuilt before the JSON columns
     * are parsed. If any parse fails, the method throws rather than returning a partly filled
     * ViewConfig.
     */
    public ViewConfig toData() {
        // List.sort is stable, and from numbers each group from 0, so order values repeat across
        // groups. For example, xAxis a=0, b=1 and yAxis c=0 may sort to a, c, b. Filtering by tag
        // afterwards still yields a, b for xAxis and c for yAxis, so only the order within one
        // group matters.
        allFields.sort(Comparator.comparingInt(ViewFieldDto::getOrder));

        ViewConfig viewConfig = new ViewConfig();
        viewConfig.setId(id);
        viewConfig.setTenantId(tenantId);
        viewConfig.setCustomerId(customerId);
        viewConfig.setCollectionId(collectionId);
        viewConfig.setParentPath(parentPath);
        viewConfig.setFavorite(favorite);
        viewConfig.setName(name);
        // valueOf throws IllegalArgumentException for a name that is not a ViewType constant, and
        // NullPointerException when viewType is null.
        viewConfig.setViewType(ViewType.valueOf(viewType));
        viewConfig.setRootEntityId(rootEntityId);
        viewConfig.setRowClickEntityId(rowClickEntityId);
        viewConfig.setCreatedAt(createdAt);
        viewConfig.setUpdatedAt(updatedAt);
        // Each of the four streams keeps only children whose tag matches, ignoring case, so
        // "XAXIS" also lands here. A child whose tag matches none of the four labels appears in no
        // list. Each list keeps the sorted order and is a new list.
        viewConfig.setxAxis(allFields.stream()
                .filter(viewFieldDto -> viewFieldDto.getFieldDefinition().equalsIgnoreCase("xAxis"))
                .map(ViewFieldDto::toData)
                .collect(Collectors.toList()));
        viewConfig.setyAxis(allFields.stream()
                .filter(viewFieldDto -> viewFieldDto.getFieldDefinition().equalsIgnoreCase("yAxis"))
                .map(ViewFieldDto::toData)
                .collect(Collectors.toList()));
        viewConfig.setSeries(allFields.stream()
                .filter(viewFieldDto -> viewFieldDto.getFieldDefinition().equalsIgnoreCase("series"))
                .map(ViewFieldDto::toData)
                .collect(Collectors.toList()));
        viewConfig.setHiddenFields(allFields.stream()
                .filter(viewFieldDto -> viewFieldDto.getFieldDefinition().equalsIgnoreCase("hidden"))
                .map(ViewFieldDto::toData)
                .collect(Collectors.toList()));
        viewConfig.setTzName(tzName);
        // A CacheSettings object is built even when every cache column is null. In that case the
        // three flags come out false, the count comes out 1, and the unit, aggregation and task id
        // stay null.
        viewConfig.setCacheSettings(CacheSettings.builder()
                .useReportCache(BooleanUtils.toBoolean(useReportCache))
                .usePersistedCacheTelemetry(BooleanUtils.toBoolean(usePersistedCacheTelemetry))
                .cachingDateAggregation(cachingDateAggregation)
                .autoRefreshCache(BooleanUtils.toBoolean(autoRefreshCache))
                .taskId(taskId)
                .refreshFrequencyTimeUnit(refreshFrequencyTimeUnit)
                .refreshFrequencyTimeUnitCount(ObjectUtils.defaultIfNull(refreshFrequencyTimeUnitCount, 1))
                .build());
        // Also always built. With no stored settings, enable is false, the count is 0 and the task
        // id and time unit are null. The count field is an int, so defaultIfNull receives it boxed
        // and returns the stored value.
        viewConfig.setSavingCalculatedTelemetrySettings(SavingCalculatedTelemetrySettings.builder()
                .enable(BooleanUtils.toBoolean(enableCalculatedTelemetrySaving))
                .taskId(calculatedTelemetrySavingTaskId)
                .executionTimeUnit(calculatedTelemetrySavingExecutionTimeUnit)
                .executionTimeUnitCount(ObjectUtils.defaultIfNull(calculatedTelemetrySavingExecutionTimeUnitCount, 0))
                .build());

        try {
            // Parses each JSON column with the shared mapper. A JsonProcessingException is an
            // IOException, so a malformed value in any of the four columns reaches the catch
            // below.
            viewConfig.setConfigDefinition(configDefinition != null ? mapper.readValue(configDefinition, ViewConfigDefinition.class) : null);
            // The anonymous TypeReference keeps the element type RuntimeFilterField after erasure.
            // A plain List.class would give map elements instead.
            viewConfig.setRuntimeFilters(runtimeFilters != null ? mapper.readValue(runtimeFilters, new TypeReference<List<RuntimeFilterField>>() {}) : null);
            // A null settings column stays null as well; from stores the JsonNode's
            // toString(), which readTree parses back to an equal tree.
            viewConfig.setSettings(settings != null ? mapper.readTree(settings) : null);
            // datePickerConfig is guarded like configDefinition and runtimeFilters, so a row
            // with a null date picker column leaves it null in the ViewConfig.
            viewConfig.setDatePickerConfig(datePickerConfig != null ? mapper.readValue(datePickerConfig, DatePickerConfig.class) : null);
        } catch (IOException e) {
            // The parse error goes to standard error here. The thrown exception carries only a
            // message naming this row's id.
            e.printStackTrace();
            throw new TrendzInternalException("Could not deserialize View Config from DB: " + this.id);
        }

        return viewConfig;
    }

    /**
     * Flattens a ViewConfig into a new, unsaved DTO; a null entity fails on the first getter call.
     * allFields always ends up as a list, possibly empty. A null CacheSettings or
     * SavingCalculatedTelemetrySettings leaves those columns at their initial values.
     * Serialization of the JSON parts runs last.
     */
    public static ViewConfigDto from(ViewConfig entity) {
        ViewConfigDto dto = new ViewConfigDto();
        dto.setId(entity.getId());
        dto.setTenantId(entity.getTenantId());
        dto.setCustomerId(entity.getCustomerId());
        dto.setCollectionId(entity.getCollectionId());
        dto.setParentPath(entity.getParentPath());
        dto.setFavorite(entity.isFavorite());
        dto.setName(entity.getName());
        // A null view type is stored as null rather than rejected here.
        dto.setViewType(entity.getViewType() != null ? entity.getViewType().name() : null);
        dto.setRootEntityId(entity.getRootEntityId());
        dto.setRowClickEntityId(entity.getRowClickEntityId());
        dto.setCreatedAt(entity.getCreatedAt());
        dto.setUpdatedAt(entity.getUpdatedAt());

        // Created even when all four groups are empty, so a DTO built here never has a null
        // allFields and toData can sort it.
        List<ViewFieldDto> allFieldDtos = Lists.newArrayList();

        // isNotEmpty treats null and empty alike, so a missing group adds no children. Each child
        // gets the tag that toData later filters on, the parent id, and its index within the group
        // as its order.
        if (CollectionUtils.isNotEmpty(entity.getxAxis())) {
            for (int i = 0; i < entity.getxAxis().size(); i++) {
                ViewFieldDto fieldDto = ViewFieldDto.from("xAxis", entity.getxAxis().get(i), entity.getId());
                fieldDto.setOrder(i);
                allFieldDtos.add(fieldDto);
            }
        }

        // Numbering restarts at 0, so the first y-axis field gets order 0 just like the first
        // x-axis field. The tag separates the groups.
        if (CollectionUtils.isNotEmpty(entity.getyAxis())) {
            for (int i = 0; i < entity.getyAxis().size(); i++) {
                ViewFieldDto fieldDto = ViewFieldDto.from("yAxis", entity.getyAxis().get(i), entity.getId());
                fieldDto.setOrder(i);
                allFieldDtos.add(fieldDto);
            }
        }

        // The tag string must be "series", or something equal to it ignoring case, for toData to
        // put the field back in the series list.
        if (CollectionUtils.isNotEmpty(entity.getSeries())) {
            for (int i = 0; i < entity.getSeries().size(); i++) {
                ViewFieldDto fieldDto = ViewFieldDto.from("series", entity.getSeries().get(i), entity.getId());
                fieldDto.setOrder(i);
                allFieldDtos.add(fieldDto);
            }
        }

        // With three hidden fields, the orders are 0, 1 and 2 under tag "hidden". toData recovers
        // that order by sorting and filtering.
        if (CollectionUtils.isNotEmpty(entity.getHiddenFields())) {
            for (int i = 0; i < entity.getHiddenFields().size(); i++) {
                ViewFieldDto fieldDto = ViewFieldDto.from("hidden", entity.getHiddenFields().get(i), entity.getId());
                fieldDto.setOrder(i);
                allFieldDtos.add(fieldDto);
            }
        }

        // Replaces the whole child collection with the freshly built list.
        dto.setAllFields(allFieldDtos);

        dto.setTzName(entity.getTzName());

        // If null, the boxed cache columns stay null, and toData later reports false for the
        // flags, null for the enums and task id, and 1 for the count.
        CacheSettings cacheSettings = entity.getCacheSettings();
        if (cacheSettings != null) {
            dto.setUseReportCache(cacheSettings.getUseReportCache());
            dto.setUsePersistedCacheTelemetry(cacheSettings.isUsePersistedCacheTelemetry());
            dto.setCachingDateAggregation(cacheSettings.getCachingDateAggregation());
            dto.setAutoRefreshCache(cacheSettings.isAutoRefreshCache());
            dto.setTaskId(cacheSettings.getTaskId());
            dto.setRefreshFrequencyTimeUnit(cacheSettings.getRefreshFrequencyTimeUnit());
            dto.setRefreshFrequencyTimeUnitCount(cacheSettings.getRefreshFrequencyTimeUnitCount());
        }

        // If null, the flag stays false, the count stays 0, and the task id and unit stay null.
        SavingCalculatedTelemetrySettings savingCalculatedTelemetrySettings = entity.getSavingCalculatedTelemetrySettings();
        if (savingCalculatedTelemetrySettings != null) {
            dto.setEnableCalculatedTelemetrySaving(savingCalculatedTelemetrySettings.isEnable());
            dto.setCalculatedTelemetrySavingTaskId(savingCalculatedTelemetrySettings.getTaskId());
            dto.setCalculatedTelemetrySavingExecutionTimeUnit(savingCalculatedTelemetrySettings.getExecutionTimeUnit());
            dto.setCalculatedTelemetrySavingExecutionTimeUnitCount(savingCalculatedTelemetrySettings.getExecutionTimeUnitCount());
        }

        try {
            // Each structure is written as JSON only when present, so a null stays a null column
            // rather than the JSON text null.
            dto.setConfigDefinition(entity.getConfigDefinition() != null ? mapper.writeValueAsString(entity.getConfigDefinition()) : null);
            dto.setRuntimeFilters(entity.getRuntimeFilters() != null ? mapper.writeValueAsString(entity.getRuntimeFilters()) : null);
            // settings is not passed through the mapper; the JsonNode's own text form is stored
            // instead.
            dto.setSettings(entity.getSettings() != null ? entity.getSettings().toString() : null);
            dto.setDatePickerConfig(entity.getDatePickerConfig() != null ? mapper.writeValueAsString(entity.getDatePickerConfig()) : null);
        } catch (JsonProcessingException e) {
            // The message embeds the entity's toString output, and the Jackson error is not
            // attached.
            throw new TrendzInternalException("Could not serialize View Config to DTO: " + entity);
        }

        return dto;
    }

    public UUID getId() {
        return id;
    }

    public UUID getTenantId() {
        return tenantId;
    }

    public UUID getCustomerId() {
        return customerId;
    }

    public UUID getCollectionId() {
        return collectionId;
    }

    public String getParentPath() {
        return parentPath;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getName() {
        return name;
    }

    public String getViewType() {
        return viewType;
    }

    public String getConfigDefinition() {
        return configDefinition;
    }

    public UUID getRootEntityId() {
        return rootEntityId;
    }

    public UUID getRowClickEntityId() {
        return rowClickEntityId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Returns the live list, not a copy. A caller's changes reach the collection that JPA cascades
     * and prunes, and toData sorts this same list.
     */
    public List<ViewFieldDto> getAllFields() {
        return allFields;
    }

    public String getRuntimeFilters() {
        return runtimeFilters;
    }

    public String getSettings() {
        return settings;
    }

    public Boolean getUseReportCache() {
        return useReportCache;
    }

    public Boolean getUsePersistedCacheTelemetry() {
        return usePersistedCacheTelemetry;
    }

    public DateAggregationType getCachingDateAggregation() {
        return cachingDateAggregation;
    }

    public Boolean getAutoRefreshCache() {
        return autoRefreshCache;
    }

    public UUID getTaskId() {
        return taskId;
    }

    public DateAggregationUnit getRefreshFrequencyTimeUnit() {
        return refreshFrequencyTimeUnit;
    }

    public Integer getRefreshFrequencyTimeUnitCount() {
        return refreshFrequencyTimeUnitCount;
    }

    public boolean isEnableCalculatedTelemetrySaving() {
        return enableCalculatedTelemetrySaving;
    }

    public UUID getCalculatedTelemetrySavingTaskId() {
        return calculatedTelemetrySavingTaskId;
    }

    public DateAggregationUnit getCalculatedTelemetrySavingExecutionTimeUnit() {
        return calculatedTelemetrySavingExecutionTimeUnit;
    }

    public int getCalculatedTelemetrySavingExecutionTimeUnitCount() {
        return calculatedTelemetrySavingExecutionTimeUnitCount;
    }

    public String getDatePickerConfig() {
        return datePickerConfig;
    }

    public String getTzName() {
        return tzName;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setTenantId(UUID tenantId) {
        this.tenantId = tenantId;
    }

    public void setCustomerId(UUID customerId) {
        this.customerId = customerId;
    }

    public void setCollectionId(UUID collectionId) {
        this.collectionId = collectionId;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public void setConfigDefinition(String configDefinition) {
        this.configDefinition = configDefinition;
    }

    public void setRootEntityId(UUID rootEntityId) {
        this.rootEntityId = rootEntityId;
    }

    public void setRowClickEntityId(UUID rowClickEntityId) {
        this.rowClickEntityId = rowClickEntityId;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Stores the given reference, which later toData calls will sort in place.
     */
    public void setAllFields(List<ViewFieldDto> allFields) {
        this.allFields = allFields;
    }

    public void setRuntimeFilters(String runtimeFilters) {
        this.runtimeFilters = runtimeFilters;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public void setUseReportCache(Boolean useReportCache) {
        this.useReportCache = useReportCache;
    }

    public void setUsePersistedCacheTelemetry(Boolean usePersistedCacheTelemetry) {
        this.usePersistedCacheTelemetry = usePersistedCacheTelemetry;
    }

    public void setCachingDateAggregation(DateAggregationType cachingDateAggregation) {
        this.cachingDateAggregation = cachingDateAggregation;
    }

    public void setAutoRefreshCache(Boolean autoRefreshCache) {
        this.autoRefreshCache = autoRefreshCache;
    }

    public void setTaskId(UUID taskId) {
        this.taskId = taskId;
    }

    public void setRefreshFrequencyTimeUnit(DateAggregationUnit refreshFrequencyTimeUnit) {
        this.refreshFrequencyTimeUnit = refreshFrequencyTimeUnit;
    }

    public void setRefreshFrequencyTimeUnitCount(Integer refreshFrequencyTimeUnitCount) {
        this.refreshFrequencyTimeUnitCount = refreshFrequencyTimeUnitCount;
    }

    public void setEnableCalculatedTelemetrySaving(boolean enableCalculatedTelemetrySaving) {
        this.enableCalculatedTelemetrySaving = enableCalculatedTelemetrySaving;
    }

    public void setCalculatedTelemetrySavingTaskId(UUID calculatedTelemetrySavingTaskId) {
        this.calculatedTelemetrySavingTaskId = calculatedTelemetrySavingTaskId;
    }

    public void setCalculatedTelemetrySavingExecutionTimeUnit(DateAggregationUnit calculatedTelemetrySavingExecutionTimeUnit) {
        this.calculatedTelemetrySavingExecutionTimeUnit = calculatedTelemetrySavingExecutionTimeUnit;
    }

    public void setCalculatedTelemetrySavingExecutionTimeUnitCount(int calculatedTelemetrySavingExecutionTimeUnitCount) {
        this.calculatedTelemetrySavingExecutionTimeUnitCount = calculatedTelemetrySavingExecutionTimeUnitCount;
    }

    public void setDatePickerConfig(String datePickerConfig) {
        this.datePickerConfig = datePickerConfig;
    }

    public void setTzName(String tzName) {
        this.tzName = tzName;
    }

    /**
     * Compares every instance field, primitives first and then boxed and object values, where two
     * nulls count as equal. allFields is compared with List.equals, so the same children in a
     * different order are unequal; a toData call can therefore change the result.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ViewConfigDto)) return false;
        final ViewConfigDto other = (ViewConfigDto) o;
        // Asking other whether it accepts this keeps equals symmetric when a subclass overrides
        // canEqual to refuse plain ViewConfigDto instances.
        if (!other.canEqual(this)) return false;
        if (this.isFavorite() != other.isFavorite()) return false;
        if (this.getCreatedAt() != other.getCreatedAt()) return false;
        if (this.getUpdatedAt() != other.getUpdatedAt()) return false;
        if (this.isEnableCalculatedTelemetrySaving() != other.isEnableCalculatedTelemetrySaving()) return false;
        if (this.getCalculatedTelemetrySavingExecutionTimeUnitCount() != other.getCalculatedTelemetrySavingExecutionTimeUnitCount())
            return false;
        final Object this$useReportCache = this.getUseReportCache();
        final Object other$useReportCache = other.getUseReportCache();
        if (this$useReportCache == null ? other$useReportCache != null : !this$useReportCache.equals(other$useReportCache))
            return false;
        final Object this$usePersistedCacheTelemetry = this.getUsePersistedCacheTelemetry();
        final Object other$usePersistedCacheTelemetry = other.getUsePersistedCacheTelemetry();
        if (this$usePersistedCacheTelemetry == null ? other$usePersistedCacheTelemetry != null : !this$usePersistedCacheTelemetry.equals(other$usePersistedCacheTelemetry))
            return false;
        final Object this$autoRefreshCache = this.getAutoRefreshCache();
        final Object other$autoRefreshCache = other.getAutoRefreshCache();
        if (this$autoRefreshCache == null ? other$autoRefreshCache != null : !this$autoRefreshCache.equals(other$autoRefreshCache))
            return false;
        final Object this$refreshFrequencyTimeUnitCount = this.getRefreshFrequencyTimeUnitCount();
        final Object other$refreshFrequencyTimeUnitCount = other.getRefreshFrequencyTimeUnitCount();
        if (this$refreshFrequencyTimeUnitCount == null ? other$refreshFrequencyTimeUnitCount != null : !this$refreshFrequencyTimeUnitCount.equals(other$refreshFrequencyTimeUnitCount))
            return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        // The id is only one of many compared fields, so two rows with the same primary key but
        // different content are not equal.
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$tenantId = this.getTenantId();
        final Object other$tenantId = other.getTenantId();
        if (this$tenantId == null ? other$tenantId != null : !this$tenantId.equals(other$tenantId))
            return false;
        final Object this$customerId = this.getCustomerId();
        final Object other$customerId = other.getCustomerId();
        if (this$customerId == null ? other$customerId != null : !this$customerId.equals(other$customerId))
            return false;
        final Object this$collectionId = this.getCollectionId();
        final Object other$collectionId = other.getCollectionId();
        if (this$collectionId == null ? other$collectionId != null : !this$collectionId.equals(other$collectionId))
            return false;
        final Object this$parentPath = this.getParentPath();
        final Object other$parentPath = other.getParentPath();
        if (this$parentPath == null ? other$parentPath != null : !this$parentPath.equals(other$parentPath))
            return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$viewType = this.getViewType();
        final Object other$viewType = other.getViewType();
        if (this$viewType == null ? other$viewType != null : !this$viewType.equals(other$viewType))
            return false;
        final Object this$configDefinition = this.getConfigDefinition();
        final Object other$configDefinition = other.getConfigDefinition();
        if (this$configDefinition == null ? other$configDefinition != null : !this$configDefinition.equals(other$configDefinition))
            return false;
        final Object this$rootEntityId = this.getRootEntityId();
        final Object other$rootEntityId = other.getRootEntityId();
        if (this$rootEntityId == null ? other$rootEntityId != null : !this$rootEntityId.equals(other$rootEntityId))
            return false;
        final Object this$rowClickEntityId = this.getRowClickEntityId();
        final Object other$rowClickEntityId = other.getRowClickEntityId();
        if (this$rowClickEntityId == null ? other$rowClickEntityId != null : !this$rowClickEntityId.equals(other$rowClickEntityId))
            return false;
        final Object this$allFields = this.getAllFields();
        final Object other$allFields = other.getAllFields();
        // Element-wise comparison relies on ViewFieldDto's own equals.
        if (this$allFields == null ? other$allFields != null : !this$allFields.equals(other$allFields))
            return false;
        final Object this$runtimeFilters = this.getRuntimeFilters();
        final Object other$runtimeFilters = other.getRuntimeFilters();
        if (this$runtimeFilters == null ? other$runtimeFilters != null : !this$runtimeFilters.equals(other$runtimeFilters))
            return false;
        final Object this$settings = this.getSettings();
        final Object other$settings = other.getSettings();
        if (this$settings == null ? other$settings != null : !this$settings.equals(other$settings))
            return false;
        final Object this$cachingDateAggregation = this.getCachingDateAggregation();
        final Object other$cachingDateAggregation = other.getCachingDateAggregation();
        if (this$cachingDateAggregation == null ? other$cachingDateAggregation != null : !this$cachingDateAggregation.equals(other$cachingDateAggregation))
            return false;
        final Object this$taskId = this.getTaskId();
        final Object other$taskId = other.getTaskId();
        if (this$taskId == null ? other$taskId != null : !this$taskId.equals(other$taskId))
            return false;
        final Object this$refreshFrequencyTimeUnit = this.getRefreshFrequencyTimeUnit();
        final Object other$refreshFrequencyTimeUnit = other.getRefreshFrequencyTimeUnit();
        if (this$refreshFrequencyTimeUnit == null ? other$refreshFrequencyTimeUnit != null : !this$refreshFrequencyTimeUnit.equals(other$refreshFrequencyTimeUnit))
            return false;
        final Object this$calculatedTelemetrySavingTaskId = this.getCalculatedTelemetrySavingTaskId();
        final Object other$calculatedTelemetrySavingTaskId = other.getCalculatedTelemetrySavingTaskId();
        if (this$calculatedTelemetrySavingTaskId == null ? other$calculatedTelemetrySavingTaskId != null : !this$calculatedTelemetrySavingTaskId.equals(other$calculatedTelemetrySavingTaskId))
            return false;
        final Object this$calculatedTelemetrySavingExecutionTimeUnit = this.getCalculatedTelemetrySavingExecutionTimeUnit();
        final Object other$calculatedTelemetrySavingExecutionTimeUnit = other.getCalculatedTelemetrySavingExecutionTimeUnit();
        if (this$calculatedTelemetrySavingExecutionTimeUnit == null ? other$calculatedTelemetrySavingExecutionTimeUnit != null : !this$calculatedTelemetrySavingExecutionTimeUnit.equals(other$calculatedTelemetrySavingExecutionTimeUnit))
            return false;
        final Object this$datePickerConfig = this.getDatePickerConfig();
        final Object other$datePickerConfig = other.getDatePickerConfig();
        if (this$datePickerConfig == null ? other$datePickerConfig != null : !this$datePickerConfig.equals(other$datePickerConfig))
            return false;
        final Object this$tzName = this.getTzName();
        final Object other$tzName = other.getTzName();
        if (this$tzName == null ? other$tzName != null : !this$tzName.equals(other$tzName))
            return false;
        return true;
    }

    /**
     * Subclasses that add state can override this to return false for a plain ViewConfigDto, and
     * equals checks it in both directions.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ViewConfigDto;
    }

    /**
     * Combines the same fields that equals compares, so equal instances get equal hashes. Starting
     * from 1, each field multiplies the running value by 59 and adds its part: 79 for true, 97 for
     * false, 43 for null, or the value's own hashCode.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isFavorite() ? 79 : 97);
        final long $createdAt = this.getCreatedAt();
        // Folds the long into an int by XORing its high half onto its low half. With createdAt =
        // 2^32 + 5, the shifted value is 1, 1 XOR (2^32 + 5) = 2^32 + 4, and the int cast keeps 4.
        result = result * PRIME + (int) ($createdAt >>> 32 ^ $createdAt);
        final long $updatedAt = this.getUpdatedAt();
        result = result * PRIME + (int) ($updatedAt >>> 32 ^ $updatedAt);
        result = result * PRIME + (this.isEnableCalculatedTelemetrySaving() ? 79 : 97);
        // An int field needs no folding and is added directly.
        result = result * PRIME + this.getCalculatedTelemetrySavingExecutionTimeUnitCount();
        final Object $useReportCache = this.getUseReportCache();
        result = result * PRIME + ($useReportCache == null ? 43 : $useReportCache.hashCode());
        final Object $usePersistedCacheTelemetry = this.getUsePersistedCacheTelemetry();
        result = result * PRIME + ($usePersistedCacheTelemetry == null ? 43 : $usePersistedCacheTelemetry.hashCode());
        final Object $autoRefreshCache = this.getAutoRefreshCache();
        result = result * PRIME + ($autoRefreshCache == null ? 43 : $autoRefreshCache.hashCode());
        final Object $refreshFrequencyTimeUnitCount = this.getRefreshFrequencyTimeUnitCount();
        result = result * PRIME + ($refreshFrequencyTimeUnitCount == null ? 43 : $refreshFrequencyTimeUnitCount.hashCode());
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $tenantId = this.getTenantId();
        result = result * PRIME + ($tenantId == null ? 43 : $tenantId.hashCode());
        final Object $customerId = this.getCustomerId();
        result = result * PRIME + ($customerId == null ? 43 : $customerId.hashCode());
        final Object $collectionId = this.getCollectionId();
        result = result * PRIME + ($collectionId == null ? 43 : $collectionId.hashCode());
        final Object $parentPath = this.getParentPath();
        result = result * PRIME + ($parentPath == null ? 43 : $parentPath.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $viewType = this.getViewType();
        result = result * PRIME + ($viewType == null ? 43 : $viewType.hashCode());
        final Object $configDefinition = this.getConfigDefinition();
        result = result * PRIME + ($configDefinition == null ? 43 : $configDefinition.hashCode());
        final Object $rootEntityId = this.getRootEntityId();
        result = result * PRIME + ($rootEntityId == null ? 43 : $rootEntityId.hashCode());
        final Object $rowClickEntityId = this.getRowClickEntityId();
        result = result * PRIME + ($rowClickEntityId == null ? 43 : $rowClickEntityId.hashCode());
        final Object $allFields = this.getAllFields();
        // A list's hash depends on element order, so sorting allFields in toData can change this
        // result. An instance kept in a hash-based set or map key across a toData call may then
        // not be found.
        result = result * PRIME + ($allFields == null ? 43 : $allFields.hashCode());
        final Object $runtimeFilters = this.getRuntimeFilters();
        result = result * PRIME + ($runtimeFilters == null ? 43 : $runtimeFilters.hashCode());
        final Object $settings = this.getSettings();
        result = result * PRIME + ($settings == null ? 43 : $settings.hashCode());
        final Object $cachingDateAggregation = this.getCachingDateAggregation();
        result = result * PRIME + ($cachingDateAggregation == null ? 43 : $cachingDateAggregation.hashCode());
        final Object $taskId = this.getTaskId();
        result = result * PRIME + ($taskId == null ? 43 : $taskId.hashCode());
        final Object $refreshFrequencyTimeUnit = this.getRefreshFrequencyTimeUnit();
        result = result * PRIME + ($refreshFrequencyTimeUnit == null ? 43 : $refreshFrequencyTimeUnit.hashCode());
        final Object $calculatedTelemetrySavingTaskId = this.getCalculatedTelemetrySavingTaskId();
        result = result * PRIME + ($calculatedTelemetrySavingTaskId == null ? 43 : $calculatedTelemetrySavingTaskId.hashCode());
        final Object $calculatedTelemetrySavingExecutionTimeUnit = this.getCalculatedTelemetrySavingExecutionTimeUnit();
        result = result * PRIME + ($calculatedTelemetrySavingExecutionTimeUnit == null ? 43 : $calculatedTelemetrySavingExecutionTimeUnit.hashCode());
        final Object $datePickerConfig = this.getDatePickerConfig();
        result = result * PRIME + ($datePickerConfig == null ? 43 : $datePickerConfig.hashCode());
        final Object $tzName = this.getTzName();
        result = result * PRIME + ($tzName == null ? 43 : $tzName.hashCode());
        return result;
    }

    /**
     * Prints every instance field in declaration order, including the full JSON columns and the
     * child list, so the text can be very long. from puts the ViewConfig's own toString, not this
     * one, into its error message.
     */
    @Override
    public String toString() {
        return "ViewConfigDto(id=" + this.getId() + ", tenantId=" + this.getTenantId() + ", customerId=" + this.getCustomerId() + ", collectionId=" + this.getCollectionId() + ", parentPath=" + this.getParentPath() + ", favorite=" + this.isFavorite() + ", name=" + this.getName() + ", viewType=" + this.getViewType() + ", configDefinition=" + this.getConfigDefinition() + ", rootEntityId=" + this.getRootEntityId() + ", rowClickEntityId=" + this.getRowClickEntityId() + ", createdAt=" + this.getCreatedAt() + ", updatedAt=" + this.getUpdatedAt() + ", allFields=" + this.getAllFields() + ", runtimeFilters=" + this.getRuntimeFilters() + ", settings=" + this.getSettings() + ", useReportCache=" + this.getUseReportCache() + ", usePersistedCacheTelemetry=" + this.getUsePersistedCacheTelemetry() + ", cachingDateAggregation=" + this.getCachingDateAggregation() + ", autoRefreshCache=" + this.getAutoRefreshCache() + ", taskId=" + this.getTaskId() + ", refreshFrequencyTimeUnit=" + this.getRefreshFrequencyTimeUnit() + ", refreshFrequencyTimeUnitCount=" + this.getRefreshFrequencyTimeUnitCount() + ", enableCalculatedTelemetrySaving=" + this.isEnableCalculatedTelemetrySaving() + ", calculatedTelemetrySavingTaskId=" + this.getCalculatedTelemetrySavingTaskId() + ", calculatedTelemetrySavingExecutionTimeUnit=" + this.getCalculatedTelemetrySavingExecutionTimeUnit() + ", calculatedTelemetrySavingExecutionTimeUnitCount=" + this.getCalculatedTelemetrySavingExecutionTimeUnitCount() + ", datePickerConfig=" + this.getDatePickerConfig() + ", tzName=" + this.getTzName() + ")";
    }
}
