/*
 * Status values returned by Model.getStatus(); declaration order fixes each constant's ordinal.
 */
package org.evriren.trendz.ml.domain;

public enum ModelStatus {
    QUEUED,
    IN_PROGRESS,
    READY,
    CANCELED;
}
