/*
 * Stores one run-history entry of a scheduled task in the scheduled_task_history_record table. Its
 * six fields are copied one to one to and from ScheduledTaskHistoryRecord. A record refers to its
 * task only through the scheduledTaskId value, with no JPA relation. Deleting a task's records is
 * therefore done explicitly through the repository's delete-by-task-id query.
 */
package org.evriren.trendz.dao.scheduledtask;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.hibernate.annotations.GenericGenerator;
import org.evriren.trendz.service.scheduledtask.ScheduledTaskHistoryRecord;
import org.evriren.trendz.service.scheduledtask.ScheduledTaskHistoryStatus;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Entity
@Table(name = "scheduled_task_history_record")
public class ScheduledTaskHistoryRecordDto {

    /**
     * Hibernate fills this key from the named generator strategy when a new record is persisted
     * without an id.
     */
    @Id
    @GenericGenerator(name = "timestampUuidGenerator", strategy = "org.evriren.trendz.dao.sql.TimeStampUUIDGenerator")
    @GeneratedValue(generator = "timestampUuidGenerator")
    @Column(name = "id")
    private UUID id;

    @Column(name = "scheduled_task_id")
    private UUID scheduledTaskId;

    /**
     * This column name is camelCase, unlike the other columns here, so schema scripts must spell
     * it exactly this way. The DAO sorts records by this value.
     */
    @Column(name = "recordTimestamp")
    private long recordTimestamp;

    @Column(name = "duration")
    private long duration;

    /**
     * Stored by constant name, so stored rows keep their meaning if ScheduledTaskHistoryStatus
     * constants are reordered.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private ScheduledTaskHistoryStatus status;

    @Column(name = "failure_reason")
    private String failureReason;

    public ScheduledTaskHistoryRecord toData() {
        return ScheduledTaskHistoryRecord.builder()
                .id(id)
                .scheduledTaskId(scheduledTaskId)
                .recordTimestamp(recordTimestamp)
                .duration(duration)
                .status(status)
                .failureReason(failureReason)
                .build();
    }

    /**
     * The id is copied as well. A record that already carries an id is treated by the repository's
     * save as an existing entity and merged. A record with a null id gets a generated one.
     */
    public static ScheduledTaskHistoryRecordDto from(ScheduledTaskHistoryRecord entity) {
        return builder()
                .id(entity.getId())
                .scheduledTaskId(entity.getScheduledTaskId())
                .recordTimestamp(entity.getRecordTimestamp())
                .duration(entity.getDuration())
                .status(entity.getStatus())
                .failureReason(entity.getFailureReason())
                .build();
    }

}
