package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Body of the platform's entity data query (POST /api/entitiesQuery/find): which entities, which
 * page, which entity fields and latest values to return, and the key filters they must pass.
 */
@Data
@AllArgsConstructor
public class EntityDataQuery {

    private EntityFilter entityFilter;
    private EntityDataPageLink pageLink;
    private List<EntityKey> entityFields;
    private List<EntityKey> latestValues;
    private List<KeyFilter> keyFilters;

    /**
     * The same query for the page after this one.
     */
    public EntityDataQuery next() {
        // The lists are passed on, not copied, so both queries share them; pageLink must not be
        // null.
        return new EntityDataQuery(entityFilter, pageLink.nextPageLink(), entityFields, latestValues, keyFilters);
    }
}
