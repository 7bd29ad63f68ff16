/*
 * Orders an entity data query's results by one entity key, ascending or descending.
 */
package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class EntityDataSortOrder {

    private EntityKey key;
    private Direction direction;

    public enum Direction {
        ASC, DESC
    }
}
