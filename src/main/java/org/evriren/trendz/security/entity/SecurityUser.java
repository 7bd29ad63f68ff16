/*
 * Principal of an authenticated request: the platform's token pair plus the user's email,
 * authority, tenant and customer ids.
 */
package org.evriren.trendz.security.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import lombok.Data;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.evriren.server.common.data.security.Authority;

/**
 * The user read from the platform's access token; the principal of an authenticated request.
 */
@Data
public class SecurityUser {

    private AuthToken authToken;
    private String email;
    private Authority authority;
    private UUID tenantId;
    private UUID customerId;

    /**
     * The single authority becomes a granted authority named after its enum constant; authority
     * must be set, or this throws NullPointerException.
     */
    public Collection<GrantedAuthority> getAuthorities() {
        return Collections.singletonList(new SimpleGrantedAuthority(authority.name()));
    }

}
