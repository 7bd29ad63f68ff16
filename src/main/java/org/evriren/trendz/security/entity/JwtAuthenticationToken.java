/*
 * Wraps a JWT for Spring Security in one of two states: built from an AuthToken it is
 * unauthenticated, with the token as credentials and no principal; built from a SecurityUser it is
 * authenticated, with that user as principal.
 */
package org.evriren.trendz.security.entity;

import org.springframework.security.authentication.AbstractAuthenticationToken;

public class JwtAuthenticationToken extends AbstractAuthenticationToken {

    private static final long serialVersionUID = -8487219769037942225L;

    private AuthToken authToken;
    private SecurityUser securityUser;

    public JwtAuthenticationToken(AuthToken authToken) {
        super(null);
        this.authToken = authToken;
        this.setAuthenticated(false);
    }

    public JwtAuthenticationToken(SecurityUser securityUser) {
        // Authorities come from the user, so a null SecurityUser fails right here.
        super(securityUser.getAuthorities());
        this.eraseCredentials();
        this.securityUser = securityUser;
        super.setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return authToken;
    }

    @Override
    public Object getPrincipal() {
        return securityUser;
    }
}
