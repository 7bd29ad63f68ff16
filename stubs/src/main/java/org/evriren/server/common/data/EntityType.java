// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data;

/**
 * Kinds of platform entities that ids carry in the platform's answers.
 */
public enum EntityType {
    TENANT,
    CUSTOMER,
    USER,
    DASHBOARD,
    ASSET,
    DEVICE,
    ALARM,
    WIDGETS_BUNDLE
}
