/*
 * Serves one simplified view request in three steps. It resolves the referenced view config for
 * the caller, applying the reference's date range and filters, then builds the full report for the
 * caller's tenant and flattens it into rows keyed by label. The same config object is passed to
 * all three steps.
 */
package org.evriren.trendz.service.simple;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.runtime.ViewReport;
import org.evriren.trendz.domain.simple.SimpleViewReport;
import org.evriren.trendz.domain.simple.ViewConfigReference;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.view.ViewService;

@Service
public class SimpleApiService {

    private static final Logger log = LoggerFactory.getLogger(SimpleApiService.class);

    @Autowired
    private SimpleDataService simpleDataService;
    @Autowired
    private ViewService viewService;

    public SimpleViewReport buildViewByReference(ViewConfigReference viewConfigReference, JwtSecurityUser jwtSecurityUser, String jwtToken) {
        // Throws IllegalArgumentException for an invalid reference; SimpleApiServiceRateLimiter
        // turns that into BadConfiguredTaskException.
        ViewConfig viewConfig = simpleDataService.getViewConfigByReference(viewConfigReference, jwtSecurityUser, jwtToken);
        ViewReport viewReport = viewService.buildView(viewConfig, jwtSecurityUser.getTenant(), jwtToken);
        return simpleDataService.getSimplifiedViewReport(viewConfig, viewReport);
    }
}
