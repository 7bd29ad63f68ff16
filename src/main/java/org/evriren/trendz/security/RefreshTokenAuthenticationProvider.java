/*
 * Spring Security provider for refresh-token authentication. It trades the refresh token held in
 * the request's AuthToken credentials for a new token pair from the platform, then parses the
 * access token into a SecurityUser.
 */
package org.evriren.trendz.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.evriren.trendz.security.entity.AuthToken;
import org.evriren.trendz.security.entity.RefreshAuthenticationToken;
import org.evriren.trendz.security.entity.SecurityUser;
import org.evriren.trendz.service.provider.TbRestDataSource;

@Component
public class RefreshTokenAuthenticationProvider implements AuthenticationProvider {

    @Autowired
    private TokenExtractor tokenExtractor;

    @Autowired
    private TbRestDataSource tbApi;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        try {
            Assert.notNull(authentication, "No authentication data provided");
            AuthToken credentials = ((AuthToken) authentication.getCredentials());

            AuthToken authToken = tbApi.refreshToken(credentials.getRefreshToken()).block();
            SecurityUser securityUser = tokenExtractor.parseAccessJwtToken(authToken);
            return new RefreshAuthenticationToken(securityUser);
        } catch (Throwable th) {
            throw new BadCredentialsException("Could not refresh token", th);
        }
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Claims only RefreshAuthenticationToken and its subclasses.
        return RefreshAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
