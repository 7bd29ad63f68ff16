/*
 * Three possible upload outcomes: created, already existing, or ambiguous.
 */
package org.evriren.trendz.service.tbwidget.entity;

public enum UploadWidgetBundleStatus {
    CREATED,
    ALREADY_EXISTS,
    AMBIGUOUS
}
