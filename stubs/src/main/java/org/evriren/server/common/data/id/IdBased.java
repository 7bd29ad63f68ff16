// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data.id;

import java.util.Objects;
import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Base of the platform's entities: the typed id, and equality by id.
 */
public abstract class IdBased<I extends EntityId> {

    protected I id;

    public I getId() {
        return id;
    }

    public void setId(I id) {
        this.id = id;
    }

    @JsonIgnore
    public UUID getUuidId() {
        return id != null ? id.getId() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(id, ((IdBased<?>) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
