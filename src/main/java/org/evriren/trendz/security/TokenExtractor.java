/*
 * Pulls a JWT string from an HTTP request and turns it into user identity objects. The `extract`
 * method reads the token from a header, or else from a query parameter of the same name.
 * `parseAccessJwtToken` verifies the token with the configured signing key and builds a
 * `SecurityUser` from its claims. `getJwtSecUser` reads the tenant, customer and user ids into a
 * `JwtSecurityUser`. Parse failures in both parsing methods surface as `BadCredentialsException`.
 */
package org.evriren.trendz.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;

import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.server.common.data.security.Authority;
import org.evriren.trendz.security.entity.AuthToken;
import org.evriren.trendz.security.entity.SecurityUser;
import org.evriren.trendz.security.jwt.JwtSettings;

@Component
public class TokenExtractor {

  private static final Logger log = LoggerFactory.getLogger(TokenExtractor.class);

  /**
   * The same name serves as both the request header name and the query parameter name.
   */
  public static final String propertyName = "jwt";

  @Autowired
  private JwtSettings jwtSettings;

  /**
   * A non-blank header takes precedence over the query parameter. Because the header is only used
   * when it is non-blank, the blank check in `extractFromHeader` cannot trigger on this path.
   */
  public String extract(HttpServletRequest request) {
    String header = request.getHeader(propertyName);
    if (StringUtils.isBlank(header)) {
      return extractFromQuery(request);
    }
    return extractFromHeader(request);
  }

  private String extractFromHeader(HttpServletRequest request) {
    String token = request.getHeader(propertyName);
    if (StringUtils.isBlank(token)) {
      throw new AuthenticationServiceException("Authorization header cannot be blank!");
    }
    return token;
  }

  private String extractFromQuery(HttpServletRequest request) {
    String token = null;
    // The parameter must have exactly one value. For example, `?jwt=a&jwt=b` leaves the token
    // null, which leads to the blank-token exception below.
    if (request.getParameterMap() != null && !request.getParameterMap().isEmpty()) {
      String[] tokenParamValue = request.getParameterMap().get(propertyName);
      if (tokenParamValue != null && tokenParamValue.length == 1) {
        token = tokenParamValue[0];
      }
    }
    if (StringUtils.isBlank(token)) {
      throw new AuthenticationServiceException("Authorization query parameter cannot be blank!");
    }
    return token;
  }

  public SecurityUser parseAccessJwtToken(AuthToken authToken) {
    try {

      // Parsing checks the signature against the configured key. An expired token raises
      // `ExpiredJwtException`, which the first catch turns into a "Token expired" error.
      Jws<Claims> jwtClaims = Jwts.parser().setSigningKey(jwtSettings.getTokenSigningKey()).parseClaimsJws(authToken.getToken());

      Claims claims = jwtClaims.getBody();
      String subject = claims.getSubject();
      // Only the first scope becomes the authority. With two scopes, the second one is ignored.
      List<String> scopes = claims.get("scopes", List.class);
      if (scopes == null || scopes.isEmpty()) {
        throw new IllegalArgumentException("JWT Token doesn't have any scopes");
      }
      SecurityUser securityUser = new SecurityUser();
      securityUser.setAuthToken(authToken);
      securityUser.setEmail(subject);
      securityUser.setAuthority(Authority.parse(scopes.get(0)));
      // Tenant and customer ids are optional claims. A present but malformed UUID string makes
      // `UUID.fromString` throw `IllegalArgumentException`, which the generic catch rethrows as
      // `BadCredentialsException`.
      String tenantId = claims.get("tenantId", String.class);
      if (tenantId != null) {
        securityUser.setTenantId(UUID.fromString(tenantId));
      }
      String customerId = claims.get("customerId", String.class);
      if (customerId != null) {
        securityUser.setCustomerId(UUID.fromString(customerId));
      }
      if (Authority.SYS_ADMIN.equals(securityUser.getAuthority())) {
        throw new BadCredentialsException("Please use Tenant or Customer user credentials instead of System Administrator");
      }
      return securityUser;
    } catch (ExpiredJwtException ex) {
      throw new BadCredentialsException("Token expired");
    } catch (Exception ex) {
      throw new BadCredentialsException("Unexpected jwt token", ex);
    }
  }

  public JwtSecurityUser getJwtSecUser(String rawToken) {
    try {
      String[] splitToken = rawToken.split("\\.");
      String unsignedToken = splitToken[0] + "." + splitToken[1] + ".";

      Jwt<Header, Claims> jwtClaims = Jwts.parser().parseClaimsJwt(unsignedToken);

      Claims body = jwtClaims.getBody();

      String tenantIdRaw = body.get("tenantId", String.class);
      String customerIdRaw = body.get("customerId", String.class);
      String userIdRaw = body.get("userId", String.class);

      // A blank or absent id becomes `EntityId.NULL_UUID` instead of null.
      UUID tenantId = StringUtils.isNotBlank(tenantIdRaw) ? UUID.fromString(tenantIdRaw) : EntityId.NULL_UUID;
      UUID customerId = StringUtils.isNotBlank(customerIdRaw) ? UUID.fromString(customerIdRaw) : EntityId.NULL_UUID;
      UUID userId = StringUtils.isNotBlank(userIdRaw) ? UUID.fromString(userIdRaw) : EntityId.NULL_UUID;

      return new JwtSecurityUser(tenantId, customerId, userId);
    } catch (Exception ex) {
      log.error("Invalid JWT Token", ex);
      throw new BadCredentialsException("Invalid JWT token: ", ex);
    }
  }

}
