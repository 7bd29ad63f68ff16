package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import lombok.Data;
import org.evriren.server.common.data.EntityType;

/**
 * Entities of one entity type whose name starts with entityNameFilter.
 */
@Data
public class EntityNameFilter implements EntityFilter {

    private EntityType entityType;
    private String entityNameFilter;

    @Override
    public EntityFilterType getType() {
        // Written in JSON as "entityName", from EntityFilter's subtype names.
        return EntityFilterType.ENTITY_NAME;
    }

}
