/*
 * Spring Security provider for username and password logins. It sends the credentials to the
 * platform's login endpoint, blocks for the returned token pair and parses the access token into a
 * SecurityUser. It then returns an authenticated token carrying that user's authorities. A 401
 * from the platform becomes BadCredentialsException, whether raised directly or wrapped by the
 * platform client, and every other error is rethrown unchanged.
 */
package org.evriren.trendz.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.evriren.trendz.exception.service.provider.TbWebClientException;
import org.evriren.trendz.security.entity.AuthToken;
import org.evriren.trendz.security.entity.SecurityUser;
import org.evriren.trendz.service.provider.TbRestDataSource;

@Component
public class TbAuthenticationProvider implements AuthenticationProvider {

  private static final Logger log = LoggerFactory.getLogger(TbAuthenticationProvider.class);

  @Autowired
  private TbRestDataSource tbApi;

  @Autowired
  private TokenExtractor tokenExtractor;

  @Override
  public Authentication authenticate(Authentication authentication) throws AuthenticationException {
    Assert.notNull(authentication, "No authentication data provided");

    Object principal = authentication.getPrincipal();
    return authenticateByUsernameAndPassword(authentication, principal);
  }

  private Authentication authenticateByUsernameAndPassword(Authentication authentication, Object principal) {
    try {
      // The principal and credentials are turned into strings, so a null value throws
      // NullPointerException here, which the last catch rethrows unchanged.
      AuthToken authToken = tbApi.login(authentication.getPrincipal().toString(), authentication.getCredentials().toString()).block();

      SecurityUser securityUser = tokenExtractor.parseAccessJwtToken(authToken);
      // Credentials are passed as null, so the password is not kept in the authenticated token.
      return new UsernamePasswordAuthenticationToken(securityUser, null, securityUser.getAuthorities());
    } catch (WebClientResponseException wex) {
      // Only status 401 maps to bad credentials. A 403 or 500 from the platform propagates as the
      // original exception.
      if (wex.getRawStatusCode() == HttpStatus.UNAUTHORIZED.value()) {
        throw new BadCredentialsException("Bad Credentials");
      }
      throw wex;
    } catch (TbWebClientException e) {
      // the platform client wraps the platform's answer
      if (e.getCause() instanceof WebClientResponseException && ((WebClientResponseException) e.getCause()).getRawStatusCode() == HttpStatus.UNAUTHORIZED.value()) {
        throw new BadCredentialsException("Bad Credentials");
      }
      throw e;
    } catch (Exception e) {
      throw e;
    }

  }

  @Override
  public boolean supports(Class<?> authentication) {
    // Matches UsernamePasswordAuthenticationToken and its subclasses.
    return (UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication));
  }

}
