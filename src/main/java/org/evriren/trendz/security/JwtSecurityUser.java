package org.evriren.trendz.security;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.server.common.data.id.TenantId;

/**
 * Tenant, customer and user ids of a platform token; an absent id is EntityId.NULL_UUID.
 */
@Data
@AllArgsConstructor
public class JwtSecurityUser implements JwtSecUser {

    private UUID tenantId;
    private UUID customerId;
    private UUID userId;

    public TenantId getTenant() {
        return new TenantId(tenantId);
    }

    public boolean isCustomerUser() {
        // Both null and NULL_UUID mean no customer, so a tenant-level user is not a customer user.
        return customerId != null && !customerId.equals(EntityId.NULL_UUID);
    }

}
