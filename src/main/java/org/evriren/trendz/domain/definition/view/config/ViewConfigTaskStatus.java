/*
 * The states a view's background task can report, from NO_TASKS to FAILED.
 */
package org.evriren.trendz.domain.definition.view.config;

public enum ViewConfigTaskStatus {
    NO_TASKS, INITIALIZED, RUNNING, SUCCESS, FAILED;
}
