/*
 * Enumerates the two states a scheduled task can report: FREE or BUSY.
 */
package org.evriren.trendz.service.scheduledtask;

public enum ScheduledTaskStatus {
    FREE,
    BUSY
}
