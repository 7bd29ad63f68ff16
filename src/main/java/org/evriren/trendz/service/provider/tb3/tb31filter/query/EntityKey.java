package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A key of an entity in an entity data query: an entity field ("name", "label", ...) or an
 * attribute key of one scope.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EntityKey {
    private EntityKeyType type;
    private String key;
}
