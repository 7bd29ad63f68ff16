/*
 * Lombok value holder pairing one business entity with its alarm aggregates, keyed by Long;
 * generates accessors, equals/hashCode, toString, a builder and both constructors.
 */
package org.evriren.trendz.service.alarm;

import java.util.Map;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class AlarmAggregatedData {

    private UUID businessEntityId;
    private String businessEntityName;
    private Map<Long, AlarmAggregatedInfo> tsToAggregatedInfoMap;
}
