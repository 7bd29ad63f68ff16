/*
 * A servlet filter, run once per request, that turns the token found by TokenExtractor into an
 * Authentication through the AuthenticationManager and stores it in the security context. A
 * request without a token passes on untouched, a failed check ends the request at the failure
 * handler, and a passed check continues the chain as the authenticated user.
 */
package org.evriren.trendz.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.web.filter.OncePerRequestFilter;
import org.evriren.trendz.security.entity.AuthToken;
import org.evriren.trendz.security.entity.JwtAuthenticationToken;

/**
 * Authenticates a request by the platform token in its "jwt" header or query parameter. A request
 * without one goes on unauthenticated, and the route's rules decide.
 */
public class JwtTokenAuthenticationFilter extends OncePerRequestFilter {

    private final AuthenticationManager authenticationManager;
    private final TokenExtractor tokenExtractor;
    private final AuthenticationFailureHandler failureHandler;

    public JwtTokenAuthenticationFilter(AuthenticationManager authenticationManager,
                                        TokenExtractor tokenExtractor,
                                        AuthenticationFailureHandler failureHandler) {
        this.authenticationManager = authenticationManager;
        this.tokenExtractor = tokenExtractor;
        this.failureHandler = failureHandler;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        String token;
        try {
            token = tokenExtractor.extract(request);
        } catch (AuthenticationException noToken) {
            chain.doFilter(request, response);
            return;
        }
        try {
            // Only the access token is known here, so the refresh token of the pair is null.
            Authentication authentication = authenticationManager.authenticate(new JwtAuthenticationToken(new AuthToken(token, null)));
            SecurityContextHolder.getContext().setAuthentication(authentication);
        } catch (AuthenticationException e) {
            // Clearing drops any authentication already held in the context before the failure
            // handler writes its answer.
            SecurityContextHolder.clearContext();
            failureHandler.onAuthenticationFailure(request, response, e);
            // Returning without calling the chain ends the request with the handler's response.
            return;
        }
        chain.doFilter(request, response);
    }
}
