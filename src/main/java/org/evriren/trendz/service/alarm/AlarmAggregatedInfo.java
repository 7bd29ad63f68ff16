/*
 * Lombok value holder for alarm counts and acknowledge/clear totals with no logic of its own, so
 * callers create, fill and read every map.
 */
package org.evriren.trendz.service.alarm;

import java.util.Map;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.server.common.data.alarm.AlarmSeverity;
import org.evriren.server.common.data.alarm.AlarmStatus;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class AlarmAggregatedInfo {
    private Map<UUID, Integer> entityCount;
    /**
     * Two-level count keyed by UUID then String; each inner map must exist before a caller
     * increments it.
     */
    private Map<UUID, Map<String, Integer>> entityByTypeCount;
    private Map<UUID, Integer> customerCount;
    private Map<UUID, Integer> itemCount;
    private Map<AlarmSeverity, Integer> severityCount;
    private Map<AlarmStatus, Integer> statusCount;
    private Map<String, Integer> typeCount;

    /**
     * Primitive totals default to zero, while any map left unset by the builder or the no-args
     * constructor stays null.
     */
    private int ackCountAll;
    private int clearCountAll;
    private double aggregatedAckDurationAll;
    private double aggregatedClearDurationAll;
    private Map<String, Integer> aggregatedAckCount;
    private Map<String, Integer> aggregatedClearCount;
    private Map<String, Double> aggregatedAckDuration;
    private Map<String, Double> aggregatedClearDuration;

}
