/*
 * Builds signed JWTs for a JwtSecurityUser running background work. Issuer, signing key and
 * lifetime are read from JwtSettings on every call. buildToken fills the claims, takes the scope
 * from getTokenScope based on which of the user's ids is set, and signs the token with HS512.
 */
package org.evriren.trendz.security.jwt;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.trendz.security.JwtSecurityUser;

@Component
@RequiredArgsConstructor
@Slf4j
public class JwtTokenBuilder {

    private static final String SCOPES = "scopes";
    private static final String USER_GROUP_IDS = "userGroupIds";
    private static final String USER_ID = "userId";
    private static final String ENABLED = "enabled";
    private static final String IS_PUBLIC = "isPublic";
    private static final String TENANT_ID = "tenantId";
    private static final String CUSTOMER_ID = "customerId";

    private final JwtSettings settings;

    public String buildToken(JwtSecurityUser user) {
        ZonedDateTime currentTime = ZonedDateTime.now();
        String issuer = settings.getTokenIssuer();
        String tokenSigningKey = settings.getTokenSigningKey();
        // Unboxes the configured lifetime, so an unset tokenExpirationTime throws
        // NullPointerException here, before any claim is built.
        long tokenExpirationTimeSec = settings.getTokenExpirationTime();
        String subject = "trendzJob";

        Claims claims = Jwts.claims().setSubject(subject);
        // The scope is resolved first, so a user with no usable customer or tenant id fails inside
        // getTokenScope. A user with a customer id but a null tenant id passes that check and then
        // throws on the tenant claim below.
        claims.put(SCOPES, Collections.singletonList(getTokenScope(user)));
        claims.put(ENABLED, true);
        claims.put(IS_PUBLIC, false);
        claims.put(TENANT_ID, user.getTenantId().toString());
        // Customer and user ids are optional claims and are left out entirely when null.
        if (user.getCustomerId() != null) {
            claims.put(CUSTOMER_ID, user.getCustomerId().toString());
        }
        if (user.getUserId() != null) {
            claims.put(USER_ID, user.getUserId().toString());
        }
        // Issued-at and expiry come from one instant, so a lifetime of 3600 makes the token expire
        // exactly one hour after issue.
        String token = Jwts.builder()
                .setClaims(claims)
                .setIssuer(issuer)
                .setIssuedAt(Date.from(currentTime.toInstant()))
                .setExpiration(Date.from(currentTime.plusSeconds(tokenExpirationTimeSec).toInstant()))
                .signWith(SignatureAlgorithm.HS512, tokenSigningKey).compact();
        log.debug("build jwt token for {}", user);
        return token;

    }

    private String getTokenScope(JwtSecurityUser user) {
        // Customer takes precedence over tenant, and EntityId.NULL_UUID counts as unset. A user
        // with both ids set gets CUSTOMER_USER unless the customer id is NULL_UUID.
        if (user.getCustomerId() != null && !user.getCustomerId().equals(EntityId.NULL_UUID)) {
            return "CUSTOMER_USER";
        } else if (user.getTenantId() != null && !user.getTenantId().equals(EntityId.NULL_UUID)) {
            return "TENANT_ADMIN";
        } else {
            log.error("Invalid secUser for background job {}", user);
            throw new IllegalStateException("Invalid secUser for background job");
        }
    }
}
