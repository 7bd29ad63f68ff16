/*
 * Lombok data holder for one step of a task's progress, with accessors, a builder and both
 * constructors.
 */
package org.evriren.trendz.task;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProgressStep {
    private UUID id;
    /**
     * Position of the step within its task; not checked for uniqueness here.
     */
    private int order;
    private String description;
    private long expectedOperations;
    private long finishedOperations;
    private boolean started;
    private boolean completed;
    private long durationMs; // Duration in ms
}
