/*
 * States a task can report, from queued to finished or canceled.
 */
package org.evriren.trendz.task;

public enum TaskStatus {
    QUEUED,
    IN_PROGRESS,
    READY,
    CANCELED
}
