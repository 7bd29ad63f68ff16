/*
 * Takes a view configuration posted by the client and returns the ViewReport that
 * FilterRequestService builds from it for the caller's tenant and JWT.
 */
package org.evriren.trendz.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.runtime.ViewReport;
import org.evriren.trendz.service.filter.FilterRequestService;

@Controller
@RequestMapping("/apiTrendz/filter")
public class FilterController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(FilterController.class);
    @Autowired
    private FilterRequestService filterRequestService;

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/processOptions", method = RequestMethod.POST)
    @ResponseBody
    public ViewReport processOptions(@RequestBody ViewConfig viewConfig) {
        return filterRequestService.processFilterRequest(viewConfig, getSecurityUser().getTenant(), getJwtToken());
    }


}
