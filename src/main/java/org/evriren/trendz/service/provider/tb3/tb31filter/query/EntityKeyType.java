/*
 * Used by enum name as the outer map keys of EntityData.latest.
 */
package org.evriren.trendz.service.provider.tb3.tb31filter.query;

public enum EntityKeyType {
    ENTITY_FIELD,
    CLIENT_ATTRIBUTE,
    SHARED_ATTRIBUTE,
    SERVER_ATTRIBUTE
}
