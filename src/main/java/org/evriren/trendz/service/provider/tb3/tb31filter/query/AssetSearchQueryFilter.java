package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import java.util.List;

import lombok.Data;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.server.common.data.relation.EntitySearchDirection;

/**
 * Assets of the given types related to the root entity by relationType, up to maxLevel levels.
 */
@Data
public class AssetSearchQueryFilter implements EntityFilter {

    private EntityId rootEntity;
    private String relationType;
    private EntitySearchDirection direction;
    /**
     * How many relation levels from the root are followed.
     */
    private int maxLevel;
    private boolean fetchLastLevelOnly;
    private List<String> assetTypes;

    @Override
    public EntityFilterType getType() {
        // In JSON the kind is written as "assetSearchQuery", from EntityFilter's subtype names,
        // not from this value.
        return EntityFilterType.ASSET_SEARCH_QUERY;
    }

}
