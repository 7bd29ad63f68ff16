/*
 * Three states a widget bundle can be in: absent, outdated or latest.
 */
package org.evriren.trendz.service.tbwidget.entity;

public enum TbWidgetBundleStatus {
    DO_NOT_EXIST,
    OUTDATED,
    LATEST
}
