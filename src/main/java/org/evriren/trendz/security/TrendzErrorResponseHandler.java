/*
 * Writes JSON error bodies for Spring Security failures. Access denial and authentication failure
 * both answer with status 403 and a TrendzErrorResponse carrying the PERMISSION_DENIED code.
 * Nothing is written once the response is committed, because the status and headers can no longer
 * change then.
 */
package org.evriren.trendz.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.stereotype.Component;

@Component
public class TrendzErrorResponseHandler implements AccessDeniedHandler, AuthenticationFailureHandler {

    private static final Logger log = LoggerFactory.getLogger(TrendzErrorResponseHandler.class);

    /**
     * One ObjectMapper is shared across requests, since Jackson mappers can serialize from many
     * threads once configured.
     */
    private ObjectMapper mapper = new ObjectMapper();

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws IOException, ServletException {
        // Content type and status must be set before the body goes to the writer.
        if (!response.isCommitted()) {
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            response.setStatus(HttpStatus.FORBIDDEN.value());
            String message = "You don't have permission to perform this operation!";
            TrendzErrorResponse resp = TrendzErrorResponse.of(message, TrendzErrorCode.PERMISSION_DENIED, HttpStatus.FORBIDDEN);
            mapper.writeValue(response.getWriter(), resp);
        }
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException, ServletException {
        if (!response.isCommitted()) {
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            response.setStatus(HttpStatus.FORBIDDEN.value());
            // Bad credentials pass their own message through, for example "Bad Credentials" from
            // the login provider or "Could not refresh token" from the refresh provider. Other
            // authentication failures get the fixed permission message.
            if (exception instanceof BadCredentialsException) {
                TrendzErrorResponse resp = TrendzErrorResponse.of(exception.getMessage(), TrendzErrorCode.PERMISSION_DENIED, HttpStatus.FORBIDDEN);
                mapper.writeValue(response.getWriter(), resp);
            }
            else {
                String message = "You don't have permission to perform this operation!";
                TrendzErrorResponse resp = TrendzErrorResponse.of(message, TrendzErrorCode.PERMISSION_DENIED, HttpStatus.FORBIDDEN);
                mapper.writeValue(response.getWriter(), resp);
            }
        }
    }
}
