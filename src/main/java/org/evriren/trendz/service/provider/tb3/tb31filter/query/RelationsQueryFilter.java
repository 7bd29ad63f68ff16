package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import java.util.List;
import java.util.Set;

import lombok.Data;
import org.evriren.server.common.data.EntityType;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.server.common.data.relation.EntitySearchDirection;

/**
 * Entities reached by relations from a root entity (or, when multiRoot, from each of the given
 * roots of one entity type), up to maxLevel levels, following the given relation filters.
 */
@Data
public class RelationsQueryFilter implements EntityFilter {

    private EntityId rootEntity;
    /**
     * When true, the roots come from multiRootEntitiesType and multiRootEntityIds instead of
     * rootEntity.
     */
    private boolean multiRoot;
    private EntityType multiRootEntitiesType;
    /**
     * Ids are kept as strings in a set, so duplicates collapse.
     */
    private Set<String> multiRootEntityIds;
    private EntitySearchDirection direction;
    private List<RelationEntityTypeFilter> filters;
    /**
     * How many relation levels from the roots are followed.
     */
    private int maxLevel;
    private boolean fetchLastLevelOnly;

    @Override
    public EntityFilterType getType() {
        return EntityFilterType.RELATIONS_QUERY;
    }

}
