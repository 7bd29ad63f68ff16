/*
 * Exports and imports migration data as JSON. Unlike the other controllers, it gives
 * MigrationService the whole security user along with the JWT rather than only the tenant id. Both
 * directions return a MigrationData, and both are open to tenant admins and customer users.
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
import org.evriren.trendz.domain.definition.migration.MigrationData;
import org.evriren.trendz.service.migration.MigrationService;

@Controller
@RequestMapping("/apiTrendz/migration")
public class MigrationController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(MigrationController.class);
    @Autowired
    private MigrationService migrationService;


    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/export", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    public MigrationData exportMigrationData() {
        return migrationService.exportMigrationData(getJwtToken(), getSecurityUser());
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/import", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public MigrationData importMigrationData(@RequestBody MigrationData importData) {
        // The posted MigrationData is handed over as received, and the method returns whatever
        // MigrationData the service gives back.
        return migrationService.importMigrationData(importData, getJwtToken(), getSecurityUser());
    }

}
