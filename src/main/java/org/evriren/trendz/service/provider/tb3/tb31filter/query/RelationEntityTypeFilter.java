package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.evriren.server.common.data.EntityType;

/**
 * One relation type to follow and the entity types it may lead to (empty: any).
 */
@Data
@AllArgsConstructor
public class RelationEntityTypeFilter {
    /**
     * One entry per relation type; list several entries to follow several types.
     */
    private String relationType;
    private List<EntityType> entityTypes;
}
