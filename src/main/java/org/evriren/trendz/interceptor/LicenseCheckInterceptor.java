/*
 * Gates requests on the tenant's subscription. The current user's tenant id selects a licence key
 * from the licence service, and that key is validated. When validation fails, the interceptor
 * writes a 402 JSON error itself and stops the handler chain.
 */
package org.evriren.trendz.interceptor;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.evriren.trendz.controller.BaseController;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.subscription.LicenceService;
import org.evriren.trendz.subscription.TrendzLicenceKey;
import org.evriren.trendz.tools.json.JsonUtils;

@Component
public class LicenseCheckInterceptor extends BaseController implements HandlerInterceptor {

  private static final Logger log = LoggerFactory.getLogger(LicenseCheckInterceptor.class);

  @Autowired
  private LicenceService licenceService;

  @Override
  public boolean preHandle(HttpServletRequest request,
                           HttpServletResponse response,
                           Object handler) throws Exception {
    // Get current user
    JwtSecurityUser securityUser = getSecurityUser();
    // Unlike CommonInterceptor, errors from the user lookup are not caught here, so they propagate
    // out of preHandle.
    UUID tenantId = securityUser.getTenantId();

    // Load tenant licence key
    TrendzLicenceKey licenceKey = licenceService.provideLicenceKey(tenantId);

    boolean isValid = licenceService.validateLicenceKey(licenceKey);
    if (!isValid) {
      handleLicenceError(response);
      // Returning false after the response has been written tells Spring not to call the handler,
      // so the client receives only the error body.
      return false;
    }
    return true;
  }

  private void handleLicenceError(HttpServletResponse response) throws IOException {

    // Prepare response body
    ObjectNode responseBody = JsonUtils.getObjectMapper().createObjectNode();
    responseBody.put("message", "The subscription is not valid!");

    // Status and content type are set before the writer is used, so they are in place before the
    // body commits. The body has a single field: {"message":"The subscription is not valid!"}.
    response.setStatus(HttpStatus.PAYMENT_REQUIRED.value());
    response.setHeader("Content-Type", "application/json");
    response.getWriter().write(responseBody.toString());
    response.getWriter().flush();
  }

}
