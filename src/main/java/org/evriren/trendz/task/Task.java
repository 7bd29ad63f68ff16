package org.evriren.trendz.task;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * An asynchronous job run by TaskService; jsonResult holds the job's result as JSON once it is
 * READY.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Task {
    private UUID id;
    private TaskType type;
    private UUID modelId;
    /**
     * Volatile, since callers poll the status of a task another thread runs.
     */
    private volatile TaskStatus status;
    private long createdAt;
    private TaskProgress progress;
    /**
     * Only status is volatile; set this before status becomes READY so a reader seeing READY also
     * sees the result.
     */
    private String jsonResult;
}
