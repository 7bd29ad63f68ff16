package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A key of an entity in an entity data query: an entity field ("name", "label", ...) or an
 * attribute key of one scope.
 */
@Data
@AllArgsConstructor
public class EntityKey {
    private EntityKeyType type;
    private String key;
}
