/*
 * Runs before each handler it covers and, when both the current JWT token and the security user
 * resolve, passes them to the customization service for tracking; it never blocks a request.
 */
package org.evriren.trendz.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.evriren.trendz.controller.BaseController;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.customize.CustomizationService;

@Component
public class CommonInterceptor extends BaseController implements HandlerInterceptor {

  private static final Logger log = LoggerFactory.getLogger(CommonInterceptor.class);

  @Autowired
  private CustomizationService customizationService;

  @Override
  public boolean preHandle(HttpServletRequest request,
                           HttpServletResponse response,
                           Object handler) throws Exception {
    String token = null;
    JwtSecurityUser user = null;
    // Any failure while resolving the token or the user is swallowed, which leaves one or both
    // null, so tracking is skipped and the request still goes ahead.
    try {
      token = getJwtToken();
      user = getSecurityUser();
    } catch (Exception ignored) { }

    if (token != null && user != null) {
      customizationService.performTracking(user, token);
    }
    return true;
  }

}
