package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import lombok.Data;

/**
 * Assets of one asset type whose name starts with assetNameFilter.
 */
@Data
public class AssetTypeFilter implements EntityFilter {

    private String assetType;
    private String assetNameFilter;

    @Override
    public EntityFilterType getType() {
        // Written in JSON as "assetType", from EntityFilter's subtype names.
        return EntityFilterType.ASSET_TYPE;
    }

}
