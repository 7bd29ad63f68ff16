package org.evriren.trendz.domain.definition.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Selects the platform entities of one kind (asset, device or customer) and one platform type.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TbBusinessEntityQuery implements BusinessEntityQuery {
    private BusinessEntityType entityType;
    /**
     * The platform's own type string, paired with the kind held in entityType.
     */
    private String type;
}
