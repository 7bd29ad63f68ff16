/*
 * Holds one alarm as parsed from the REST response. Lombok generates the builder used by the
 * processor, along with accessors, equality and both constructors. The time fields are primitive
 * longs, so they cannot hold null.
 */
package org.evriren.trendz.service.alarmfield;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.server.common.data.alarm.AlarmSeverity;
import org.evriren.server.common.data.alarm.AlarmStatus;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TbAlarmData {

    private UUID id;
    private UUID tenantId;
    private UUID customerId;
    private String type;
    private long createdTime;
    private UUID itemId;
    private AlarmSeverity severity;
    private AlarmStatus status;
    private long startTs;
    private long endTs;
    private long ackTs;
    private long clearTs;

}
