package org.evriren.trendz.service.provider.tb3.tb31filter.query;

/**
 * Kinds of entity filter; the label is the value of the filter's "type" field in JSON.
 */
public enum EntityFilterType {
    SINGLE_ENTITY("singleEntity"),
    ENTITY_NAME("entityName"),
    ASSET_TYPE("assetType"),
    DEVICE_TYPE("deviceType"),
    RELATIONS_QUERY("relationsQuery"),
    ASSET_SEARCH_QUERY("assetSearchQuery"),
    DEVICE_SEARCH_QUERY("deviceSearchQuery");

    private final String label;

    EntityFilterType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
