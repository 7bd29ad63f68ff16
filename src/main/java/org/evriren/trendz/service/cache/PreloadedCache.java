/*
 * Holds cached telemetry headers in memory in four nested concurrent maps, keyed by field key,
 * aggregation type, item id and cache id. The field key is the calc function for batch-calculated
 * fields, the state condition for state fields, and otherwise the entity field id as text. All
 * lookups and writes derive the first two keys from the ViewField, so the same field always
 * reaches the same branch.
 */
package org.evriren.trendz.service.cache;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.evriren.trendz.domain.cache.CachedTelemetry;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.exception.TrendzInternalException;

public class PreloadedCache {
    private Map<String, Map<FieldAggregation, Map<UUID, Map<UUID, CachedTelemetry>>>> cacheMap = new ConcurrentHashMap<>();

    /**
     * This still returns true after resetCache, because the item keeps an entry that is only
     * emptied.
     */
    public boolean containsCache(ViewField viewField, UUID itemId) {
        String fieldKey = getViewFieldKey(viewField);
        FieldAggregation fieldAggregation = viewField.getAggregationType();
        if (cacheMap.containsKey(fieldKey) && cacheMap.get(fieldKey).containsKey(fieldAggregation)) {
            return cacheMap.get(fieldKey).get(fieldAggregation).containsKey(itemId);
        }
        return false;
    }

    /**
     * Returns a copy of the item's caches taken at call time, or null, not an empty collection,
     * when there is no entry.
     */
    public Collection<CachedTelemetry> getCache(ViewField viewField, UUID itemId) {
        String fieldKey = getViewFieldKey(viewField);
        FieldAggregation fieldAggregation = viewField.getAggregationType();
        if (cacheMap.containsKey(fieldKey) && cacheMap.get(fieldKey).containsKey(fieldAggregation) && cacheMap.get(fieldKey).get(fieldAggregation).containsKey(itemId)) {
            return new ConcurrentLinkedQueue<>(cacheMap.get(fieldKey).get(fieldAggregation).get(itemId).values());
        }
        return null;
    }

    /**
     * The id is the innermost key, so it is required. putIfAbsent keeps the first cache stored
     * under an id and silently ignores later ones.
     */
    public void addCache(ViewField viewField, UUID itemId, CachedTelemetry cachedTelemetry) {
        String fieldKey = getViewFieldKey(viewField);
        FieldAggregation fieldAggregation = viewField.getAggregationType();
        if (cachedTelemetry.getId() == null) {
            throw new IllegalArgumentException("Cached telemetry header must have id.");
        }
        cacheMap.computeIfAbsent(fieldKey, i -> new ConcurrentHashMap<>())
                .computeIfAbsent(fieldAggregation, i -> new ConcurrentHashMap<>())
                .computeIfAbsent(itemId, i -> new ConcurrentHashMap<>())
                .putIfAbsent(cachedTelemetry.getId(), cachedTelemetry);
    }

    /**
     * Swaps in an empty map instead of removing the item, and does nothing when the item has no
     * entry yet.
     */
    public void resetCache(ViewField viewField, UUID itemId) {
        String fieldKey = getViewFieldKey(viewField);
        FieldAggregation fieldAggregation = viewField.getAggregationType();
        if (cacheMap.containsKey(fieldKey) && cacheMap.get(fieldKey).containsKey(fieldAggregation) && cacheMap.get(fieldKey).get(fieldAggregation).containsKey(itemId)) {
            cacheMap.get(fieldKey).get(fieldAggregation).put(itemId, new ConcurrentHashMap<>());
        }
    }

    /**
     * Batch calculation is checked before the state flag. Only fields that are neither
     * batch-calculated nor state fields need an entity field id, and they throw without one.
     */
    private String getViewFieldKey(ViewField viewField) {
        if (viewField.isBatchCalculation()) {
            return viewField.getCalcFunction();
        } else if (viewField.isStateField()) {
            return viewField.getStateCondition();
        } else {
            UUID entityFieldId = viewField.getEntityFieldId();
            if (entityFieldId == null) {
                throw new TrendzInternalException("The given view field doesn't have BE field ID, maybe it's a new type of field?");
            }
            return entityFieldId.toString();
        }
    }
}
