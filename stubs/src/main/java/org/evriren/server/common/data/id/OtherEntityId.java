// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data.id;

import java.util.UUID;

import org.evriren.server.common.data.EntityType;

/**
 * Id of an entity kind that has no id class of its own here (user, dashboard, ...), as found in
 * relations.
 */
public class OtherEntityId extends UUIDBased {

    private final EntityType entityType;

    public OtherEntityId(EntityType entityType, UUID id) {
        super(id);
        this.entityType = entityType;
    }

    @Override
    public EntityType getEntityType() {
        return entityType;
    }
}
