package org.evriren.trendz.service.view.proto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;

/**
 * Holds loaded telemetry values per store key, the item ids seen per business entity, and latches
 * used so each item and aggregation loads only once.
 */
public class StreamTelemetryStore {

    private static final Logger log = LoggerFactory.getLogger(StreamTelemetryStore.class);

    private final Map<UUID, Set<UUID>> itemsByBusinessEntity = new ConcurrentHashMap<>();
    private final Map<String, List<FieldValue>> valuesByItem = new ConcurrentHashMap<>();
    private final Map<String, CountDownLatch> loadingLocks = new ConcurrentHashMap<>();

    /**
     * The inner set and list are thread-safe, so concurrent adds to the same entity or key do not
     * race with each other.
     */
    public void add(BusinessEntity be, StreamTelemetryStoreKey key, FieldValue fValue) {
        Set<UUID> items = itemsByBusinessEntity.computeIfAbsent(be.getId(), id -> ConcurrentHashMap.newKeySet());
        items.add(key.getItemId());
        List<FieldValue> itemValues = valuesByItem.computeIfAbsent(key.getKey(), id -> Collections.synchronizedList(new ArrayList<>()));
        itemValues.add(fValue);
    }

    /**
     * Returns null for a key with no values added.
     */
    public List<FieldValue> get(StreamTelemetryStoreKey key) {
        return valuesByItem.get(key.getKey());
    }

    public Collection<List<FieldValue>> getAllValues() {
        return valuesByItem.values();
    }

    // empty when the caller registered a new latch, otherwise the latch already registered for this item and aggregation
    public synchronized Optional<CountDownLatch> getLoadLock(Item item, FieldAggregation aggregation) {
        String key = item.getId() + "_" + aggregation.name();
        return Optional.ofNullable(loadingLocks.putIfAbsent(key, new CountDownLatch(1)));
    }

}
