/*
 * Maps each ProgressStep to one progress_step row, copying every field into its own column rather
 * than into JSON. from takes the id of the owning task progress as a separate argument and stores
 * it in task_progress_id. toData builds the ProgressStep from every column except that one, so the
 * link to the owner exists only in the row.
 */
package org.evriren.trendz.dao.sql;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.hibernate.annotations.GenericGenerator;
import org.evriren.trendz.task.ProgressStep;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "progress_step")
public class ProgressStepDto {

    @Id
    @GenericGenerator(name = "timestampUuidGenerator", strategy = "org.evriren.trendz.dao.sql.TimeStampUUIDGenerator")
    @GeneratedValue(generator = "timestampUuidGenerator")
    @Column(name = "id")
    private UUID id;

    /**
     * The Java field order maps to column step_order; a column called order would clash with the
     * SQL ORDER keyword.
     */
    @Column(name = "step_order")
    private int order;

    @Column(name = "description")
    private String description;

    @Column(name = "expected_operations")
    private long expectedOperations;

    @Column(name = "finished_operations")
    private long finishedOperations;

    @Column(name = "started")
    private boolean started;

    @Column(name = "completed")
    private boolean completed;

    @Column(name = "duration_ms")
    private long durationMs;

    /**
     * This is a plain UUID column with no JPA relationship, so loading a step never loads its
     * owner, and the repository's bulk delete can match on it directly.
     */
    @Column(name = "task_progress_id")
    private UUID taskProgressId;

    /**
     * taskProgressId is not copied, so the owner link is lost on the way back to a ProgressStep.
     */
    public ProgressStep toData() {
        return ProgressStep.builder()
                .id(id)
                .order(order)
                .description(description)
                .expectedOperations(expectedOperations)
                .finishedOperations(finishedOperations)
                .started(started)
                .completed(completed)
                .durationMs(durationMs)
                .build();
    }

    /**
     * The owner id comes from the caller, so the same ProgressStep saved with two different owner
     * ids gives two rows that differ only in task_progress_id.
     */
    public static ProgressStepDto from(ProgressStep entity, UUID taskProgressId) {
        return ProgressStepDto.builder()
                .id(entity.getId())
                .order(entity.getOrder())
                .description(entity.getDescription())
                .expectedOperations(entity.getExpectedOperations())
                .finishedOperations(entity.getFinishedOperations())
                .started(entity.isStarted())
                .completed(entity.isCompleted())
                .durationMs(entity.getDurationMs())
                .taskProgressId(taskProgressId)
                .build();
    }
}
