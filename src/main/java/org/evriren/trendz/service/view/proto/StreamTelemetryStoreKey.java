package org.evriren.trendz.service.view.proto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.evriren.trendz.domain.definition.view.FieldAggregation;

/**
 * Identifies the values of one item loaded with one aggregation over one time range.
 */
@Data
@AllArgsConstructor
public class StreamTelemetryStoreKey {
    private UUID itemId;
    private FieldAggregation aggregation;
    private long startTs;
    private long endTs;

    /**
     * The store's map key, built from all four parts.
     */
    public String getKey() {
        // Aggregation enters by its toString; e.g. startTs 0 and endTs 3600000 end the key with
        // "_0_3600000".
        return itemId + "_" + aggregation + "_" + startTs + "_" + endTs;
    }
}
