/*
 * Jackson writes and reads entity filters polymorphically. The "type" property carries the subtype
 * name from @JsonSubTypes, such as "assetType", and not the EntityFilterType constant. For
 * example, an AssetTypeFilter becomes {"type":"assetType","assetType":...,"assetNameFilter":...}.
 */
package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Which entities an entity data query selects; written with its kind in the "type" field.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = SingleEntityFilter.class, name = "singleEntity"),
        @JsonSubTypes.Type(value = EntityNameFilter.class, name = "entityName"),
        @JsonSubTypes.Type(value = AssetTypeFilter.class, name = "assetType"),
        @JsonSubTypes.Type(value = DeviceTypeFilter.class, name = "deviceType"),
        @JsonSubTypes.Type(value = RelationsQueryFilter.class, name = "relationsQuery"),
        @JsonSubTypes.Type(value = AssetSearchQueryFilter.class, name = "assetSearchQuery"),
        @JsonSubTypes.Type(value = DeviceSearchQueryFilter.class, name = "deviceSearchQuery")})
public interface EntityFilter {

    // Ignored by Jackson, so the enum does not appear in the JSON beside the "type" name.
    @JsonIgnore
    EntityFilterType getType();

}
