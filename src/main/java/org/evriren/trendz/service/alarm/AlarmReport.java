/*
 * Holds an alarm report as a Lombok data class with a builder and both constructors, pairing
 * id-to-name lookup maps with aggregated alarm info keyed by Long.
 */
package org.evriren.trendz.service.alarm;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;
import java.util.UUID;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmReport {
    private Map<UUID, String> entityIdToEntityName;
    private Map<UUID, String> customerIdToCustomerName;
    private Map<UUID, String> itemIdToItemName;
    private Map<Long, AlarmAggregatedInfo> alarmAggregatedInfo;

}
