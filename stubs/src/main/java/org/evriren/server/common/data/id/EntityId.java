// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data.id;

import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.evriren.server.common.data.EntityType;

/**
 * An entity id as the platform's REST API writes it: {"entityType":"DEVICE","id":"<uuid>"}.
 * Jackson builds the concrete id class from the entityType through {@link #of}.
 */
public interface EntityId {

    /**
     * The id that stands for "none" (no customer, top level).
     */
    UUID NULL_UUID = UUID.fromString("13814000-1dd2-11b2-8080-808080808080");

    UUID getId();

    EntityType getEntityType();

    @JsonCreator
    static EntityId of(@JsonProperty("entityType") EntityType entityType, @JsonProperty("id") UUID id) {
        switch (entityType) {
            case TENANT:
                return new TenantId(id);
            case CUSTOMER:
                return new CustomerId(id);
            case ASSET:
                return new AssetId(id);
            case DEVICE:
                return new DeviceId(id);
            default:
                return new OtherEntityId(entityType, id);
        }
    }
}
