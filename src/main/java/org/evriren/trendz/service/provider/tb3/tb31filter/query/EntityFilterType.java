/*
 * One constant per filter subtype; these names differ from the JSON type names.
 */
package org.evriren.trendz.service.provider.tb3.tb31filter.query;

/**
 * Kinds of entity filter.
 */
public enum EntityFilterType {
    SINGLE_ENTITY,
    ENTITY_NAME,
    ASSET_TYPE,
    DEVICE_TYPE,
    RELATIONS_QUERY,
    ASSET_SEARCH_QUERY,
    DEVICE_SEARCH_QUERY
}
