/*
 * Holds one saved view's configuration as a mutable bean, with Lombok generating most accessors.
 * The no-argument constructor starts every list empty and fills in default cache, telemetry and
 * settings values. The copy constructor duplicates an existing view as a new, inactive one, with
 * its own id, fresh timestamps and independent copies of nested objects. Helper methods gather the
 * axis, series and hidden fields into one list and read extra entity ids out of the free-form
 * settings JSON. The static checks treat a caller as owner only when both tenant and customer ids
 * match.
 */
package org.evriren.trendz.domain.definition.view.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.tools.json.JsonUtils;

@Data
public class ViewConfig {
    private UUID id;
    private UUID tenantId;
    private UUID customerId;

    private UUID collectionId;
    private String parentPath;
    private boolean favorite;
    private String name;
    private ViewType viewType;
    private ViewConfigDefinition configDefinition;

    private UUID rootEntityId;
    private UUID rowClickEntityId;
    private UUID selectedFilterViewFieldId;
    private boolean previewRequest;
    private int previewItemCount;

    private CacheSettings cacheSettings;
    private SavingCalculatedTelemetrySettings savingCalculatedTelemetrySettings;

    private long createdAt;
    private long updatedAt;

    /**
     * The axis, series and hidden lists are non-null after either constructor, and getAllFields
     * relies on that.
     */
    private List<ViewField> xAxis;
    private List<ViewField> yAxis;
    private List<ViewField> series;
    private List<ViewField> hiddenFields;

    private List<RuntimeFilterField> runtimeFilters;

    /**
     * Free-form JSON whose only key read here is missedGraphEntities. It starts as an empty object
     * node, so getAdditionalEntityIds can call get on it safely.
     */
    private JsonNode settings;

    private DatePickerConfig datePickerConfig;

    private String tzName;

    public ViewConfig() {
        xAxis = new ArrayList<>();
        yAxis = new ArrayList<>();
        series = new ArrayList<>();
        hiddenFields = new ArrayList<>();
        runtimeFilters = new ArrayList<>();
        this.cacheSettings = CacheSettings.getDefaultSettings();
        this.savingCalculatedTelemetrySettings = SavingCalculatedTelemetrySettings.getDefaultSettings();
        // Creating the empty object here, rather than leaving it null, lets a new view's settings
        // be read before anything is set.
        this.settings = new ObjectMapper().createObjectNode();
    }

    public ViewConfig(ViewConfig that) {
        long now = System.currentTimeMillis();
        // The copy also loses favorite status and gets createdAt and updatedAt equal to the same
        // now.
        this.id = TimeStampUUIDGenerator.generateId(); // duplicated ViewConfig should have new UUID
        this.tenantId = that.tenantId;
        this.customerId = that.customerId;
        this.collectionId = that.collectionId;
        this.favorite = false;
        this.name = that.name;
        this.viewType = that.viewType;
        // Nested settings objects are rebuilt through their copy constructors, so the duplicate
        // never shares them with the source. A null source value stays null.
        this.configDefinition = that.configDefinition != null ? new ViewConfigDefinition(that.configDefinition) : null;
        this.rootEntityId = that.rootEntityId;
        this.selectedFilterViewFieldId = that.selectedFilterViewFieldId;
        this.previewRequest = that.previewRequest;
        this.previewItemCount = that.previewItemCount;
        if (that.cacheSettings != null) {
            this.cacheSettings = new CacheSettings(that.cacheSettings);
            this.cacheSettings.setTaskId(null); // duplicated ViewConfig should not have ongoing tasks
            this.cacheSettings.setAutoRefreshCache(false); // duplicated ViewConfig should not have active auto refresh task
        }
        if (that.savingCalculatedTelemetrySettings != null) {
            this.savingCalculatedTelemetrySettings = new SavingCalculatedTelemetrySettings(that.savingCalculatedTelemetrySettings);
            this.savingCalculatedTelemetrySettings.setEnable(false); // duplicate ViewConfig should not have active saving calculated telemetry task
            this.savingCalculatedTelemetrySettings.setTaskId(null); // duplicated ViewConfig should not have ongoing tasks
        }
        this.createdAt = now;
        this.updatedAt = now;
        this.datePickerConfig = that.datePickerConfig != null ? new DatePickerConfig(that.datePickerConfig) : null;
        this.tzName = that.tzName;
        try {
            // deep copy of settings
            String jsonSettings = JsonUtils.getObjectMapper().writeValueAsString(that.settings);
            this.settings = JsonUtils.getObjectMapper().readTree(jsonSettings);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        this.xAxis = new ArrayList<>();
        this.yAxis = new ArrayList<>();
        this.series = new ArrayList<>();
        this.hiddenFields = new ArrayList<>();
        this.runtimeFilters = new ArrayList<>();
        // Each field and filter is copied rather than shared, and list order is kept.
        that.xAxis.forEach(viewField -> this.xAxis.add(new ViewField(viewField)));
        that.yAxis.forEach(viewField -> this.yAxis.add(new ViewField(viewField)));
        that.series.forEach(viewField -> this.series.add(new ViewField(viewField)));
        that.hiddenFields.forEach(viewField -> this.hiddenFields.add(new ViewField(viewField)));
        that.runtimeFilters.forEach(filterField -> this.runtimeFilters.add(new RuntimeFilterField(filterField)));
    }

    /**
     * Hand-written so the accessors keep the lower-case x and y, which Jackson reads as the
     * properties xAxis and yAxis.
     */
    public List<ViewField> getxAxis() {
        return xAxis;
    }

    public void setxAxis(List<ViewField> xAxis) {
        this.xAxis = xAxis;
    }

    public List<ViewField> getyAxis() {
        return yAxis;
    }

    public void setyAxis(List<ViewField> yAxis) {
        this.yAxis = yAxis;
    }

    @JsonIgnore
    public Set<UUID> getAdditionalEntityIds(){
        Set<UUID> ids = Sets.newHashSet();
        JsonNode settings = getSettings();
        // A missing key returns null here, so the view then simply has no extra ids.
        JsonNode missedGraphEntities = settings.get("missedGraphEntities");
        if(missedGraphEntities != null && !missedGraphEntities.isMissingNode()){
            for (JsonNode n : missedGraphEntities){
                // Each element must be a UUID string, or fromString throws. With ["a-id","a-id"],
                // only one id ends up in the set.
                UUID uuid = UUID.fromString(n.textValue());
                ids.add(uuid);
            }
        }
        return ids;
    }

    @JsonIgnore
    public List<ViewField> getAllFields() {
        // Builds a new list holding the same ViewField objects in the order xAxis, yAxis, series,
        // hiddenFields. A field that sits in two lists appears twice.
        List<ViewField> allFields = new ArrayList<>();
        allFields.addAll(getxAxis());
        allFields.addAll(getyAxis());
        allFields.addAll(getSeries());
        allFields.addAll(getHiddenFields());
        return allFields;
    }

    public static boolean checkUserOwnership(ViewConfig config, JwtSecurityUser user) {
        // The config's ids must be non-null, because equals is called on them. A user with a null
        // customer id matches no config that has a customer. For example, matching tenants but
        // different customers returns false.
        if (config.getTenantId().equals(user.getTenantId()) && config.getCustomerId().equals(user.getCustomerId()))
            return true;
        return false;
    }

    public static boolean checkUserOwnership(ViewConfigLite config, JwtSecurityUser user) {
        if (config.getTenantId().equals(user.getTenantId()) && config.getCustomerId().equals(user.getCustomerId()))
            return true;
        return false;
    }
}
