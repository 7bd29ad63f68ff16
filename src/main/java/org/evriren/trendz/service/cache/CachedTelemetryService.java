/*
 * Builds, combines, checks and stores cached telemetry, meaning point series kept per item, view
 * field and date aggregation so loaded data can be reused. Stored caches are matched by the
 * field's aggregation, entity field id, caching aggregation and the string from
 * getFunctionFromField. That string is produced the same way when a cache is created and when one
 * is looked up. findGapsBetweenCaches reports the parts of a requested range no cache covers.
 * mergeCachedTelemetries and uniteMergedCacheAndGapData combine stored points with data loaded for
 * those gaps. Persistence and removal are delegated to the async DAO and return Monos.
 */
package org.evriren.trendz.service.cache;

import com.google.common.collect.Lists;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.dao.cache.CachedTelemetryDaoAsync;
import org.evriren.trendz.domain.cache.CachedTelemetry;
import org.evriren.trendz.domain.cache.CachedTelemetryPoint;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.exception.TrendzInternalException;

import reactor.core.publisher.Mono;

@Service
public class CachedTelemetryService {

    private static final Logger log = LoggerFactory.getLogger(CachedTelemetryService.class);

    @Autowired
    private CachedTelemetryDaoAsync cachedTelemetryDaoAsync;

    /**
     * Throws unless the range spans at least one whole unit of the caching aggregation. Adding 1
     * to endTs treats the end as inclusive. For example, if the aggregation maps to days, midnight
     * to 23:59:59.999 of the same day becomes a full day and passes, while an end one millisecond
     * earlier counts 0 units and throws.
     */
    public void validateNeededTimeRangeOfCache(long startTs, long endTs, ZoneId zoneId,
                                               DateAggregationType cachingDateAggregation) {
        ZonedDateTime startDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(startTs), zoneId);
        ZonedDateTime endDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(endTs + 1), zoneId);
        ChronoUnit timeUnit = DateAggregationType.mapDateAggregationToChronoUnit(cachingDateAggregation);
        if (timeUnit.between(startDate, endDate) == 0) {
            throw new IllegalArgumentException("Queried telemetry cache has time-range "
                    + "shorter than duration of aggregation time unit");
        }
    }

    /**
     * Returns a one-element list holding a virtual date field grouped by the given aggregation;
     * nothing else on that field is set.
     */
    public List<ViewField> getCachingDateAggregationFieldList(DateAggregationType cachingDateAggregationType) {
        ViewField viewField = new ViewField();
        viewField.setVirtualDateField(true);
        viewField.setDateGrouping(cachingDateAggregationType);
        return Collections.singletonList(viewField);
    }

    /**
     * The upload time is the current wall clock. getFieldTypeOfData throws on an empty list or on
     * a mix of blank and non-blank values. An all-BLANK list is stored as type BLANK with no
     * points.
     */
    public CachedTelemetry createNewCachedTelemetry(List<FieldValue> loadedData, UUID itemId, long startTs, long endTs,
                                                    DateAggregationType type, ViewField viewField, UUID tenantId) {
        long uploadTime = System.currentTimeMillis();
        String function = getFunctionFromField(viewField);
        FieldType fieldType = getFieldTypeOfData(loadedData);
        List<CachedTelemetryPoint> loadedPoints = fieldType == FieldType.BLANK ?
                Collections.emptyList() : mapToCachePoints(loadedData);
        return CachedTelemetry.builder()
                .itemId(itemId)
                .tenantId(tenantId)
                .uploadTime(uploadTime)
                .calculatedField(viewField.isCalculatedField())
                .stateField(viewField.isStateField())
                .startTs(startTs)
                .endTs(endTs)
                .fieldType(fieldType)
                .fieldAggregation(viewField.getAggregationType())
                .dateAggregationType(type)
                .businessEntityId(viewField.getBusinessEntityId())
                .businessEntityFieldId(viewField.getEntityFieldId())
                .calculatedOrStateFunction(function)
                .points(loadedPoints)
                .build();
    }

    /**
     * A single cache is copied with its id cleared, so the result never carries a stored cache's
     * id. For several caches, the range runs from the smallest start to the largest end, and the
     * upload time is the earliest one. For example, [0,99] and [100,199] merge to [0,199]. All
     * descriptive fields come from the first cache, so the list is expected to hold mutually
     * compatible caches.
     */
    public CachedTelemetry mergeCachedTelemetries(List<CachedTelemetry> telemetryList) {
        if (telemetryList.isEmpty()) {
            throw new IllegalArgumentException("Telemetry cache list is empty therefore there is nothing to merge.");
        } else if (telemetryList.size() == 1) {
            CachedTelemetry copy = new CachedTelemetry(telemetryList.get(0));
            copy.setId(null);
            return copy;
        } else {
            long finalStartTs = telemetryList.stream()
                    .mapToLong(CachedTelemetry::getStartTs)
                    .min().orElseThrow(TrendzInternalException::new);
            long finalEndTs = telemetryList.stream()
                    .mapToLong(CachedTelemetry::getEndTs)
                    .max().orElseThrow(TrendzInternalException::new);

            long earliestUploadTime = telemetryList.stream()
                    .mapToLong(CachedTelemetry::getUploadTime)
                    .min().orElseThrow(TrendzInternalException::new);

            // distinct drops only points that are equal as objects. Two points with the same
            // timestamp but different values both remain, and verifyDuplicatedPoints is the method
            // that throws on those.
            List<CachedTelemetryPoint> mergedPointList = telemetryList.stream()
                    .map(CachedTelemetry::getPoints)
                    .flatMap(Collection::stream)
                    .distinct()
                    .sorted(Comparator.comparingLong(CachedTelemetryPoint::getTs))
                    .collect(Collectors.toList());

            // The type is any non-BLANK type found among the caches, or BLANK when all of them are
            // blank.
            FieldType fieldType = telemetryList.stream()
                    .map(CachedTelemetry::getFieldType)
                    .filter(type -> !type.equals(FieldType.BLANK))
                    .findAny()
                    .orElse(FieldType.BLANK);

            CachedTelemetry exampleOfCompatibleCache = telemetryList.get(0);
            return CachedTelemetry.builder()
                    .id(null)
                    .itemId(exampleOfCompatibleCache.getItemId())
                    .tenantId(exampleOfCompatibleCache.getTenantId())
                    .uploadTime(earliestUploadTime)
                    .calculatedField(exampleOfCompatibleCache.isCalculatedField())
                    .stateField(exampleOfCompatibleCache.isStateField())
                    .startTs(finalStartTs)
                    .endTs(finalEndTs)
                    .fieldType(fieldType)
                    .fieldAggregation(exampleOfCompatibleCache.getFieldAggregation())
                    .dateAggregationType(exampleOfCompatibleCache.getDateAggregationType())
                    .businessEntityId(exampleOfCompatibleCache.getBusinessEntityId())
                    .businessEntityFieldId(exampleOfCompatibleCache.getBusinessEntityFieldId())
                    .calculatedOrStateFunction(exampleOfCompatibleCache.getCalculatedOrStateFunction())
                    .points(mergedPointList)
                    .build();
        }
    }

    /**
     * Keeps the first point seen per timestamp across all caches. It throws only when a later
     * point at that timestamp has a value that is not equal; equal duplicates pass.
     */
    public void verifyDuplicatedPoints(List<CachedTelemetry> telemetryList) {
        Map<Long, CachedTelemetryPoint> aggregatedTimestampToPointList = new HashMap<>();
        for (CachedTelemetry cache : telemetryList) {
            for (CachedTelemetryPoint cachePoint : cache.getPoints()) {
                if (aggregatedTimestampToPointList.containsKey(cachePoint.getTs())) {
                    CachedTelemetryPoint duplicate = aggregatedTimestampToPointList.get(cachePoint.getTs());
                    if (! duplicate.getValue().equals(cachePoint.getValue())) {
                        throw new TrendzInternalException("Telemetry caches are intersects, points are not corresponding.");
                    }
                }
                aggregatedTimestampToPointList.putIfAbsent(cachePoint.getTs(), cachePoint);
            }
        }
    }

    /**
     * Sorts caches by start and reports the uncovered pieces of [startTs, endTs]: a head gap, gaps
     * between consecutive caches, and a tail gap. For example, a request 0–1000 with caches
     * 100–300 and 500–700 yields [0,99], [300,499] and [700,1000]. An empty cache list yields the
     * whole range.
     */
    public List<TimeRange> findGapsBetweenCaches(List<CachedTelemetry> telemetryList, long startTs, long endTs) {
        if (telemetryList.isEmpty()) {
            return Lists.newArrayList(new TimeRange(startTs, endTs));
        }
        List<CachedTelemetry> sortedTelemetryList = telemetryList.stream()
                .sorted(Comparator.comparingLong(CachedTelemetry::getStartTs))
                .collect(Collectors.toList());
        CachedTelemetry first = sortedTelemetryList.get(0);
        CachedTelemetry last = sortedTelemetryList.get(sortedTelemetryList.size() - 1);
        long firstStart = first.getStartTs();
        long lastEnd = last.getEndTs();
        // Starting from the first cache's own end means the loop's first pass compares that cache
        // with itself and adds nothing.
        long prevEndTs = first.getEndTs();
        List<TimeRange> resultTimeRangeList = new ArrayList<>();
        if (startTs < firstStart) {
            resultTimeRangeList.add(new TimeRange(startTs, firstStart - 1));
        }

        for (CachedTelemetry cachedTelemetry : sortedTelemetryList) {
            if (prevEndTs < cachedTelemetry.getStartTs()) {
                resultTimeRangeList.add(new TimeRange(prevEndTs, cachedTelemetry.getStartTs() - 1));
            }
            prevEndTs = cachedTelemetry.getEndTs();
        }
        if (lastEnd < endTs) {
            resultTimeRangeList.add(new TimeRange(lastEnd, endTs));
        }
        return resultTimeRangeList;
    }

    /**
     * Changes mergedCache in place and appends the gap points after the existing ones, without
     * sorting or removing duplicates. The field type is taken from the gap data only when the
     * merged cache had no points and gap data exists.
     */
    public CachedTelemetry uniteMergedCacheAndGapData(CachedTelemetry mergedCache, List<FieldValue> loadedDataForGaps) {
        if (mergedCache.getPoints().isEmpty() && ! loadedDataForGaps.isEmpty()) {
            FieldType type = getFieldTypeOfData(loadedDataForGaps);
            mergedCache.setFieldType(type);
        }
        List<CachedTelemetryPoint> loadedPointsForGaps = mapToCachePoints(loadedDataForGaps);
        mergedCache.getPoints().addAll(loadedPointsForGaps);
        return mergedCache;
    }

    /**
     * No points at all yields one BLANK value. Otherwise only points in the half-open range
     * [startTs, endTs) are kept, each tagged with the given type, so points that all fall outside
     * give an empty list rather than BLANK.
     */
    public List<FieldValue> mapToFieldValues(Item item, long startTs, long endTs,
                                             List<CachedTelemetryPoint> allPoints, FieldType fieldType) {
        if (allPoints.isEmpty()) {
            return Lists.newArrayList(new FieldValue(item, FieldType.BLANK, null));
        } else {
            return allPoints.stream()
                    .filter(point -> startTs <= point.getTs() && point.getTs() < endTs)
                    .map(point -> new FieldValue(item, fieldType, point.getValue(), point.getTs()))
                    .collect(Collectors.toList());
        }
    }

    /**
     * The string starts as the literal "null", is replaced by the state condition, and then by the
     * calc function, which wins when both flags are set. Newlines plus their following whitespace
     * collapse to one space and carriage returns are dropped. The fill gap settings' text is then
     * appended after a newline, so different settings produce different keys. For example, "a +\n
     * b" becomes "a + b" followed by a newline and the settings text.
     */
    public String getFunctionFromField(ViewField viewField) {
        String result = "null";
        if (viewField.isStateField()) {
            result = viewField.getStateCondition();
        }
        if (viewField.isCalculatedField()) {
            result = viewField.getCalcFunction();
        }
        result = result.replaceAll("\\n\\s*", " ");
        result = result.replaceAll("\\r", "");
        result = result + "\n" + viewField.getFillGapSettings();
        return result;
    }

    /**
     * Only the first element's type is returned for non-blank data; types of the remaining
     * elements are not compared.
     */
    public FieldType getFieldTypeOfData(List<FieldValue> data) {
        if (data.isEmpty()) {
            throw new TrendzInternalException("Wrong data processing detected - empty value list loaded");
        }

        boolean isBlankList = data.stream().allMatch(fieldValue ->
                fieldValue.getFieldType() == FieldType.BLANK
        );
        boolean atLeastOneBlankValue = data.stream().anyMatch(fieldValue ->
                fieldValue.getFieldType() == FieldType.BLANK
        );

        if (atLeastOneBlankValue && ! isBlankList) {
            throw new TrendzInternalException(
                    "Wrong data processing detected - there is mix of blank and other values");
        }

        if (isBlankList) {
            return FieldType.BLANK;
        } else {
            return data.get(0).getFieldType();
        }
    }

    /**
     * allMatch is true for an empty list, so both empty and all-BLANK input return a fresh mutable
     * empty list. Otherwise every value becomes a point of its timestamp and inner value.
     */
    public List<CachedTelemetryPoint> mapToCachePoints(List<FieldValue> fieldValues) {
        boolean isBlankList = fieldValues.stream().allMatch(fieldValue ->
                fieldValue.getFieldType() == FieldType.BLANK
        );

        if (isBlankList) {
            return new ArrayList<>();
        } else {
            return fieldValues.stream()
                    .map(fieldValue ->
                            new CachedTelemetryPoint(fieldValue.getTs(), fieldValue.getInnerValue()) )
                    .collect(Collectors.toList());
        }
    }

    /**
     * Lookup uses the same function string as createNewCachedTelemetry, so a change in how that
     * string is built leaves earlier caches unmatched.
     */
    public Mono<List<CachedTelemetry>> loadAllCompatibleCachedTelemetry(
            Set<UUID> itemIds, long startTs, long endTs, ViewField viewField, DateAggregationType cachingDateAggregation) {
        String function = getFunctionFromField(viewField);
        return cachedTelemetryDaoAsync.findAllCompatibleCachedTelemetriesAsync(itemIds, startTs,
                endTs, viewField.getAggregationType(), cachingDateAggregation, viewField.getEntityFieldId(), function);
    }

    /**
     * The new cache and the caches it was merged from go to the DAO together in a single
     * save-and-merge call.
     */
    public Mono<UUID> persistCacheAndRemoveOthers(CachedTelemetry cachedTelemetry, List<CachedTelemetry> oldTelemetryCaches) {
        return cachedTelemetryDaoAsync.saveAndMergeCachesAsync(cachedTelemetry, oldTelemetryCaches);
    }

    public Mono<UUID> persistTelemetry(CachedTelemetry cachedTelemetry) {
        return cachedTelemetryDaoAsync.saveCachedTelemetryAsync(cachedTelemetry);
    }

    public Mono<Boolean> removeAllCacheByTenantId(TenantId tenantId) {
        return cachedTelemetryDaoAsync.removeAllByTenantIdAsync(tenantId);
    }

    public Mono<Boolean> removeAllCache() {
        return cachedTelemetryDaoAsync.removeAllCacheAsync();
    }

}
