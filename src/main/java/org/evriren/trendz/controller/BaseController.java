package org.evriren.trendz.controller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.security.TokenExtractor;
import org.evriren.trendz.security.entity.SecurityUser;
import org.evriren.trendz.subscription.SubscriptionService;

/**
 * Gives controllers and interceptors the platform token and the user of the current request;
 * both throw when the request is not authenticated.
 */
public abstract class BaseController {

    @Autowired
    protected SubscriptionService subscriptionService;

    @Autowired
    private TokenExtractor tokenExtractor;

    /**
     * Throws when there is no authentication or the principal is not a SecurityUser.
     */
    protected String getJwtToken() {
        SecurityUser securityUser = (SecurityUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        return securityUser.getAuthToken().getToken();
    }

    protected JwtSecurityUser getSecurityUser() {
        // The user is rebuilt from the token by TokenExtractor on each call; nothing is kept
        // between calls.
        return tokenExtractor.getJwtSecUser(getJwtToken());
    }

}
