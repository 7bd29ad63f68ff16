/*
 * Reports and refreshes a tenant's initialization state. Tenant admins and customer users can read
 * the status. A refresh runs initTopology with the posted DiscoverConfig and the caller's JWT, and
 * needs TENANT_ADMIN. Paths under /apiTrendz/init are excluded from the license interceptor in
 * WebMvcConfig.
 */
package org.evriren.trendz.controller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.evriren.trendz.domain.InitStatus;
import org.evriren.trendz.service.definition.DiscoverConfig;
import org.evriren.trendz.service.definition.InitializationService;

@RestController
@RequestMapping("/apiTrendz/init")
public class InitializationController extends BaseController {

    @Autowired
    private InitializationService initializationService;

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/status", method = RequestMethod.GET)
    @ResponseBody
    public InitStatus getInitStatus() {
        return initializationService.getInitStatus(getSecurityUser().getTenant());
    }

    @PreAuthorize("hasAuthority('TENANT_ADMIN')")
    @RequestMapping(value = "/refresh", method = RequestMethod.POST)
    @ResponseBody
    public InitStatus refreshTopologyAsync(@RequestBody DiscoverConfig discoverConfig) {
        // The reply is the InitStatus that initTopology returns, the same type the status endpoint
        // serves.
        return initializationService.initTopology(getSecurityUser().getTenant(), discoverConfig, getJwtToken());
    }

}
