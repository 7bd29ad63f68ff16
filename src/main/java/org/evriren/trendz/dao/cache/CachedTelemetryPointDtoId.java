/*
 * Identifies one cached telemetry point by its timestamp and owning cached telemetry id, with
 * Lombok-generated equality over both.
 */
package org.evriren.trendz.dao.cache;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CachedTelemetryPointDtoId implements Serializable {

    private long ts;
    private UUID cachedTelemetryId;

}
