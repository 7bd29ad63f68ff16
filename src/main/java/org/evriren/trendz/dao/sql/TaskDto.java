/*
 * Maps a Task between the domain object and the task table, with its progress kept in its own row.
 * from and toData copy each field across unchanged. They convert the progress through
 * TaskProgressDto and leave it null when absent. jsonResult passes both ways as an unparsed
 * string.
 */
package org.evriren.trendz.dao.sql;

import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.hibernate.annotations.GenericGenerator;
import org.evriren.trendz.task.Task;
import org.evriren.trendz.task.TaskStatus;
import org.evriren.trendz.task.TaskType;

/**
 * JPA entity for one task; its progress is saved, loaded and removed with it through progress_id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "task")
public class TaskDto {

    /**
     * A task that comes through from with an id keeps that id; a task without one gets a new
     * time-based UUID from the generator.
     */
    @Id
    @GenericGenerator(name = "timestampUuidGenerator", strategy = "org.evriren.trendz.dao.sql.TimeStampUUIDGenerator")
    @GeneratedValue(generator = "timestampUuidGenerator")
    @Column(name = "id")
    private UUID id;

    /**
     * Stored as the constant's name, so renaming a TaskType constant leaves existing rows
     * unreadable; status below follows the same rule.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private TaskType type;

    /**
     * A plain UUID column rather than a mapped association, so no model is loaded with the task or
     * cascaded from it.
     */
    @Column(name = "model_id")
    private UUID modelId;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private TaskStatus status;

    /**
     * Primitive long, so an unset creation time is 0.
     */
    @Column(name = "created_at")
    private long createdAt;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "progress_id", referencedColumnName = "id")
    private TaskProgressDto progress;

    /**
     * Kept as raw text and never parsed here, so callers decide its shape.
     */
    @Column(name = "json_result")
    private String jsonResult;

    public Task toData() {
        return Task.builder()
                .id(id)
                .type(type)
                .modelId(modelId)
                .status(status)
                .createdAt(createdAt)
                .progress(progress == null ? null : progress.toData())
                .jsonResult(jsonResult)
                .build();
    }

    public static TaskDto from(Task entity) {
        return TaskDto.builder()
                .id(entity.getId())
                .type(entity.getType())
                .modelId(entity.getModelId())
                .status(entity.getStatus())
                .createdAt(entity.getCreatedAt())
                .progress(entity.getProgress() == null ? null : TaskProgressDto.from(entity.getProgress()))
                .jsonResult(entity.getJsonResult())
                .build();
    }
}
