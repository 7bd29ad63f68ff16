/*
 * Authenticates JWT requests for Spring Security by parsing the credentials of an incoming
 * authentication through the token extractor into a SecurityUser and returning that user wrapped
 * in a new JwtAuthenticationToken.
 */
package org.evriren.trendz.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;
import org.evriren.trendz.security.entity.AuthToken;
import org.evriren.trendz.security.entity.JwtAuthenticationToken;
import org.evriren.trendz.security.entity.SecurityUser;

@Component
public class JwtAuthenticationProvider implements AuthenticationProvider {

    @Autowired
    private TokenExtractor tokenExtractor;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // Credentials must be an AuthToken; any other type fails this cast with a
        // ClassCastException.
        AuthToken authToken = (AuthToken) authentication.getCredentials();
        SecurityUser securityUser = tokenExtractor.parseAccessJwtToken(authToken);
        return new JwtAuthenticationToken(securityUser);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Accepts JwtAuthenticationToken and its subclasses, which is also the type authenticate
        // returns.
        return (JwtAuthenticationToken.class.isAssignableFrom(authentication));
    }
}
