/*
 * Has the same two-state shape as JwtAuthenticationToken: unauthenticated around a raw AuthToken,
 * or authenticated around a SecurityUser and its authorities.
 */
package org.evriren.trendz.security.entity;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * Because it is a type separate from JwtAuthenticationToken, the two token kinds can be told apart
 * by class.
 */
public class RefreshAuthenticationToken extends AbstractAuthenticationToken {
    private static final long serialVersionUID = -8487219769037942225L;

    private AuthToken authToken;
    private SecurityUser securityUser;

    public RefreshAuthenticationToken(AuthToken authToken){
        super(null);
        this.authToken = authToken;
        setAuthenticated(false);
    }

    /**
     * Credentials stay null in this state, because authToken is never set.
     */
    public RefreshAuthenticationToken(SecurityUser securityUser){
        super(securityUser.getAuthorities());
        eraseCredentials();
        this.securityUser=securityUser;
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
