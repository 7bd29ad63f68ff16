/*
 * Issues a JWT for a user and returns it only after the platform's REST data source confirms it,
 * blocking on that reactive check. Any other outcome throws InvalidJwtTokenException.
 */
package org.evriren.trendz.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.exception.InvalidJwtTokenException;
import org.evriren.trendz.security.jwt.JwtTokenBuilder;
import org.evriren.trendz.service.provider.TbRestDataSource;

@Service
public class AuthenticationService {

    private static final Logger log = LoggerFactory.getLogger(AuthenticationService.class);

    private final JwtTokenBuilder jwtTokenBuilder;
    private final TbRestDataSource tbRestDataSource;

    @Autowired
    public AuthenticationService(JwtTokenBuilder jwtTokenBuilder, TbRestDataSource tbRestDataSource) {
        this.jwtTokenBuilder = jwtTokenBuilder;
        this.tbRestDataSource = tbRestDataSource;
    }

    public String loadJwtToken(JwtSecurityUser user) {
        String token = jwtTokenBuilder.buildToken(user);
        // block returns null if the check completes without a value, and that case gets its own
        // message. An explicit false is the case whose message asks for the signing key to be set.
        Boolean valid = tbRestDataSource.checkTokenIsValid(token, user).block();
        if (valid == null) {
            throw new InvalidJwtTokenException("Can not validate token.");
        }
        else if (!valid) {
            throw new InvalidJwtTokenException("Your token is not valid, please set TB signing key.");
        }
        return token;
    }
}
