/*
 * Caches built view reports in a Spring cache and reads them back. The key is a normalized deep
 * copy of the view config plus the tenant, the customer and user taken from the JWT, and a time
 * bucket. cacheReport and getFromCache run the same gates in the same order and build the key the
 * same way, so a stored report is found only when the normalization gives an equal key. Reports
 * whose element count exceeds the configured maximum are not stored. When the key cannot be built,
 * nothing is cached or returned.
 */
package org.evriren.trendz.service.view;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Component;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.definition.view.config.DatePickerConfig;
import org.evriren.trendz.domain.definition.view.config.DatePickerConfigSelectType;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.FieldFilterOption;
import org.evriren.trendz.domain.runtime.ViewReport;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.security.TokenExtractor;
import org.evriren.trendz.service.provider.cache.CacheConfigurationName;
import org.evriren.trendz.tools.json.JsonUtils;

@Component
public class CachedViewService {

    private static final Logger log = LoggerFactory.getLogger(CachedViewService.class);

    /**
     * Global switch, checked before anything else by both public methods.
     */
    @Value("${cache.report.enabled}")
    private boolean cachingEnabled;

    /**
     * Compared with the element count from getReportSize, not with a size in bytes.
     */
    @Value("${cache.specs.viewReports.maxSize}")
    private int maxCacheSize;

    @Autowired
    private CacheManager cacheManager;

    @Autowired
    private TokenExtractor tokenExtractor;

    /**
     * Width of the time bucket for relative date ranges, used as a divisor. A zero value makes the
     * division throw, which buildRequestKey catches, so nothing is cached.
     */
    @Value("${cache.report.sessionDurationInMinutes}")
    private long sessionDurationInMinutes;

    public void cacheReport(ViewConfig config, TenantId tenantId, String jwtToken, ViewReport viewReport) {
        if(!cachingEnabled) {
            log.trace("Report caching is disabled, skipping.");
            return;
        }

        // isFalse is true only for Boolean.FALSE, so a null useReportCache leaves caching on.
        if (BooleanUtils.isFalse(config.getCacheSettings().getUseReportCache())) {
            log.trace("Report caching is disabled for current config, skipping.");
            return;
        }

        // A null key means the copy or the token lookup failed and was already logged, so the
        // report is skipped without an error.
        ConfigKey configKey = buildRequestKey(config, tenantId, jwtToken);
        if (configKey == null) {
            return;
        }

        long reportSize = getReportSize(viewReport);

        // For example, 100 rows, 20 states and 5 time events count as 125, which is then compared
        // with maxCacheSize.
        if(reportSize > maxCacheSize) {
            log.info("Skip Report save in cache. Size is too big {}", reportSize);
            return;
        }

        Cache reportCache = cacheManager.getCache(CacheConfigurationName.viewReportsCacheName.getValue());
        if(reportCache == null) {
            throw new TrendzInternalException("Report Cache is not initialized.");
        }

        // Lookups match through ConfigKey equals and hashCode, which @Data generates from all five
        // key fields.
        reportCache.put(configKey, viewReport);

        log.info("Report saved in cache.");
    }

    public Optional<ViewReport> getFromCache(ViewConfig config, TenantId tenantId, String jwtToken) {
        if(!cachingEnabled) {
            log.trace("Report caching is disabled, skipping.");
            return Optional.empty();
        }

        if(BooleanUtils.isFalse(config.getCacheSettings().getUseReportCache())) {
            log.trace("Report caching is disabled for current config, skipping.");
            return Optional.empty();
        }

        // Must build the key exactly as cacheReport does, otherwise stored reports are never hit.
        ConfigKey configKey = buildRequestKey(config, tenantId, jwtToken);
        if (configKey == null) {
            return Optional.empty();
        }
        Cache reportCache = cacheManager.getCache(CacheConfigurationName.viewReportsCacheName.getValue());
        if(reportCache == null) {
            throw new TrendzInternalException("Report Cache is not initialized.");
        }
        ViewReport report = reportCache.get(configKey, ViewReport.class);
        if (report == null) {
            log.debug("Report not found in cache.");
        }
        return Optional.ofNullable(report);
    }

    private ConfigKey buildRequestKey(ViewConfig config, TenantId tenantId, String jwtToken) {
        try {
            long cacheTimeMs = System.currentTimeMillis();
            ObjectMapper mapper = JsonUtils.getObjectMapper();
            // A JSON round trip gives a separate copy, so the normalization below never changes
            // the caller's config.
            ViewConfig copyConfig = mapper.treeToValue(mapper.valueToTree(config), ViewConfig.class);

            absentUselessData(copyConfig);
            // Must run after the copy is made, because it clears picker fields in place.
            long truncatedCacheTimeMs = handleTimeRangeSettings(copyConfig, cacheTimeMs);

            // Customer and user ids from the token keep entries per user, so different users never
            // share a report.
            JwtSecurityUser secUser = tokenExtractor.getJwtSecUser(jwtToken);
            UUID customerId = secUser.getCustomerId();
            UUID userId = secUser.getUserId();

            ConfigKey configKey = ConfigKey.builder()
                    .tenantId(tenantId)
                    .customerId(customerId)
                    .userId(userId)
                    .config(copyConfig)
                    .truncatedCacheTime(truncatedCacheTimeMs)
                    .build();
            return configKey;
        } catch (Exception ex) {
            log.error("Could not create copy of View Config {} for Report Cache", config, ex);
            return null;
        }
    }

    /**
     * Blanks values in place so that configs differing only in names, labels, update time, unused
     * condition data or disabled prediction settings give equal keys.
     */
    private void absentUselessData(ViewConfig config) {
        config.setName(null);
        config.setUpdatedAt(0);

        List<ViewField> allFields = config.getAllFields();

        allFields.forEach(viewField -> {
            viewField.setLabel(null);

            if (viewField.isStateField() || viewField.isCalculatedField()) {
                viewField.setBusinessEntityId(null);
                viewField.setParsedCondition(null);
                viewField.setConditionFieldIds(null);
            }

            // With prediction off, the range and method are reset so leftover values do not split
            // the key.
            if (!viewField.isPredictionEnabled()) {
                viewField.setPredictionRangeSec(0);
                viewField.setPredictionMethod(null);
            }
        });

        config.getRuntimeFilters().forEach(filterField -> filterField.setName(null));

        // Replaces the whole settings node with one holding only the additional entity ids, for
        // example {"missedGraphEntities":[id1,id2]}.
        ObjectMapper mapper = new ObjectMapper();

        Set<UUID> missedGraphEntities = config.getAdditionalEntityIds();

        ArrayNode missedGraphEntitiesNode = (ArrayNode) mapper.valueToTree(missedGraphEntities);
        ObjectNode settingsNode = mapper.createObjectNode();
        settingsNode.putArray("missedGraphEntities").addAll(missedGraphEntitiesNode);
        config.setSettings(settingsNode);
    }

    /**
     * For a relative range, returns the capture time rounded down to a session boundary. For
     * example, 30 minutes is 1,800,000 ms, and a time of 1,000,000,000 ms becomes 555 × 1,800,000
     * = 999,000,000, so all requests in that window share a key. For an absolute range it returns
     * 0, so the key does not roll over with time.
     */
    private long handleTimeRangeSettings(ViewConfig config, long cacheTimeTs) {
        long maxSessionTime = TimeUnit.MINUTES.toMillis(sessionDurationInMinutes);

        DatePickerConfig picker = config.getDatePickerConfig();
        DatePickerConfigSelectType type = picker.getSelectedType();

        // A null select type is handled as an absolute range.
        boolean isRelative = type != null && "relative".equals(type.getValue());

        if (isRelative) {
            // Relative start and end shift on every request, so they are zeroed and the bucket
            // time stands in for them.
            picker.setStartTs(0);
            picker.setEndTs(0);
            return cacheTimeTs / maxSessionTime * maxSessionTime;
        }

        // For an absolute range only startTs and endTs stay in the key, and the relative settings
        // are cleared.
        picker.setSelectedType(null);
        picker.setSelectedUnit(null);
        picker.setRelativeUnit(null);
        picker.setRelativeLastAmount(0);

        return 0;
    }

    /**
     * Adds up rows, states, time events and all filter option entries, counting null or empty
     * collections as zero.
     */
    private int getReportSize(ViewReport report) {
        int size = 0;
        if(CollectionUtils.isNotEmpty(report.getRows())) {
            size += report.getRows().size();
        }
        if(CollectionUtils.isNotEmpty(report.getStates())) {
            size += report.getStates().size();
        }
        if(CollectionUtils.isNotEmpty(report.getTimeEvents())) {
            size += report.getTimeEvents().size();
        }
        if(CollectionUtils.isNotEmpty(report.getFilterOptions())) {
            for (FieldFilterOption filterOption : report.getFilterOptions()) {
                if(CollectionUtils.isNotEmpty(filterOption.getOptions())) {
                    size += filterOption.getOptions().size();
                }
            }
        }
        return size;
    }

    /**
     * Cache key; the truncatedCacheTime field has package access but is still part of the
     * generated equals and hashCode.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    private static class ConfigKey {
        private TenantId tenantId;
        private UUID customerId;
        private UUID userId;
        private ViewConfig config;
        long truncatedCacheTime;
    }
}
