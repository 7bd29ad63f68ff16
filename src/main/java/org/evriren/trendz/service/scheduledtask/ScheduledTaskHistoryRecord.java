/*
 * Data for one run of a scheduled task, with Lombok generating accessors and a builder; it starts
 * IN_PROGRESS and is later given a status, a duration and a failure reason.
 */
package org.evriren.trendz.service.scheduledtask;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ScheduledTaskHistoryRecord {

    private UUID id;

    private UUID scheduledTaskId;

    /**
     * Epoch milliseconds at creation; the executor derives duration from it.
     */
    private long recordTimestamp;

    private long duration;

    private ScheduledTaskHistoryStatus status;

    private String failureReason;

}
