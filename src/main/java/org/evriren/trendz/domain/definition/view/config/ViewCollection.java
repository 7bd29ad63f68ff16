/*
 * Holds a view collection record scoped by tenant and customer and linked to a parent, with a
 * per-user root collection and an ownership check.
 */
package org.evriren.trendz.domain.definition.view.config;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.trendz.security.JwtSecurityUser;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ViewCollection {

    private UUID id;
    private UUID tenantId;
    private UUID customerId;
    /**
     * The root collection points to itself here, since it uses ROOT_ID as its parent.
     */
    private UUID parentId;
    private String name;
    private long creationTs;
    private long updateTs;

    public static final UUID ROOT_ID = EntityId.NULL_UUID;

    /**
     * A fresh root is built on each call and tied to the caller's tenant; timestamps stay 0.
     */
    public static ViewCollection getRootCollection(JwtSecurityUser user) {
        return ViewCollection.builder()
                .id(ROOT_ID)
                .tenantId(user.getTenantId())
                .customerId(ROOT_ID)
                .parentId(ROOT_ID)
                .name("root")
                .build();
    }

    public static boolean checkUserOwnership(ViewCollection collection, JwtSecurityUser user) {
        // Any collection with the root id passes for every user, before any tenant or customer
        // comparison.
        if (ROOT_ID.equals(collection.getId())) {
            return true;
        }

        // Both tenant and customer must match; a null tenant or customer on the collection throws
        // NullPointerException.
        if (collection.getTenantId().equals(user.getTenantId()) && collection.getCustomerId().equals(user.getCustomerId())) {
            return true;
        }

        return false;
    }
}
