// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data.relation;

import java.util.UUID;

import lombok.Data;
import org.evriren.server.common.data.EntityType;
import org.evriren.server.common.data.id.EntityId;

/**
 * Where a related-entity search starts and how far it goes; sent as JSON
 * {"rootId","rootType","direction","maxLevel","fetchLastLevelOnly"}.
 */
@Data
public class RelationsSearchParameters {
    private UUID rootId;
    private EntityType rootType;
    private EntitySearchDirection direction;
    private int maxLevel;
    private boolean fetchLastLevelOnly;

    public RelationsSearchParameters(EntityId entityId, EntitySearchDirection direction, int maxLevel, boolean fetchLastLevelOnly) {
        this.rootId = entityId.getId();
        this.rootType = entityId.getEntityType();
        this.direction = direction;
        this.maxLevel = maxLevel;
        this.fetchLastLevelOnly = fetchLastLevelOnly;
    }
}
