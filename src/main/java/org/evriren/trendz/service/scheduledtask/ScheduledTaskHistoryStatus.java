/*
 * States of a history record: IN_PROGRESS while running, then SUCCESSFUL or FAILED.
 */
package org.evriren.trendz.service.scheduledtask;

public enum  ScheduledTaskHistoryStatus {

    IN_PROGRESS, SUCCESSFUL, FAILED

}
