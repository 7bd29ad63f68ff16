// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data.id;

import java.util.Objects;
import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Common part of the ids: the uuid, and equality by entity type and uuid.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class UUIDBased implements EntityId {

    private final UUID id;

    protected UUIDBased(UUID id) {
        this.id = id;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EntityId)) {
            return false;
        }
        EntityId other = (EntityId) o;
        return getEntityType() == other.getEntityType() && Objects.equals(id, other.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getEntityType(), id);
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
