package org.evriren.trendz.domain.runtime;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A platform entity (tenant, customer, asset or device) loaded for a view, under the parent it was
 * reached from.
 */
@Data
@NoArgsConstructor
public class Item {
    private UUID id;
    private UUID parentId;
    private UUID ownerId;
    private String name;
    private String label;
    private String type;
    /**
     * Null unless set, since the builder constructor takes neither attributes nor type.
     */
    private Map<String, String> attributes;

    /**
     * Telemetry already loaded for this item, keyed by time range and key; it is not part of the
     * item's identity.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private final Map<String, List<FieldValue>> savedTelemetry = new ConcurrentHashMap<>();

    /**
     * The builder fills only these five fields; type and attributes are set afterwards.
     */
    @Builder
    public Item(UUID id, UUID parentId, UUID ownerId, String name, String label) {
        this.id = id;
        this.parentId = parentId;
        this.ownerId = ownerId;
        this.name = name;
        this.label = label;
    }

    public void saveItemTelemetry(long startTs, long endTs, String key, List<FieldValue> values) {
        // A second save for the same range and key replaces the first. ConcurrentHashMap rejects a
        // null list with NullPointerException.
        savedTelemetry.put(telemetryKey(startTs, endTs, key), values);
    }

    /**
     * Returns null when nothing was saved for this range and key.
     */
    public List<FieldValue> getSavedItemTelemetry(long startTs, long endTs, String key) {
        return savedTelemetry.get(telemetryKey(startTs, endTs, key));
    }

    private static String telemetryKey(long startTs, long endTs, String key) {
        // Example: 1000, 2000 and "temp" give "1000_2000_temp". Both timestamps are plain numbers,
        // so underscores in the key cannot shift the range part.
        return startTs + "_" + endTs + "_" + key;
    }
}
