/*
 * Kinds of work a task can perform, one constant each.
 */
package org.evriren.trendz.task;

public enum TaskType {
    BUILD_MODEL,
    FIND_ANOMALIES,
    ALARM_REPORT
}
