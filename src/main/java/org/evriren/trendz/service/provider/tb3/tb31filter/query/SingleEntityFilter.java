/*
 * Entity filter that selects exactly one entity by its id and always reports the SINGLE_ENTITY
 * filter type.
 */
package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import lombok.Data;
import org.evriren.server.common.data.id.EntityId;

@Data
public class SingleEntityFilter implements EntityFilter {

    private EntityId singleEntity;

    @Override
    public EntityFilterType getType() {
        return EntityFilterType.SINGLE_ENTITY;
    }

}
