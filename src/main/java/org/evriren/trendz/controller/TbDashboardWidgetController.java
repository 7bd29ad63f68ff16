/*
 * Exposes REST endpoints under /apiTrendz/tb that let TENANT_ADMIN and CUSTOMER_USER callers
 * manage native widget bundles and dashboards. Each handler hands the request to
 * NativeWidgetBundleService or DashboardService. Every handler has the same shape: read the
 * request fields, call one service method, and wrap the outcome in a 200 response. Most calls also
 * pass the value from getJwtToken(), and some pass getSecurityUser(); both are inherited from
 * BaseController. Any exception inside the try is logged and becomes a 500 whose body is the
 * exception message, so one endpoint can answer with either a typed object or plain text. Beyond
 * the two injected services the controller holds no state.
 */
package org.evriren.trendz.controller;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.evriren.trendz.service.tbdashboard.DashboardService;
import org.evriren.trendz.service.tbdashboard.entity.DashboardAliasCreateRequest;
import org.evriren.trendz.service.tbdashboard.entity.DashboardBasicTableWidgetCreationRequest;
import org.evriren.trendz.service.tbdashboard.entity.DashboardData;
import org.evriren.trendz.service.tbdashboard.entity.DashboardLabel;
import org.evriren.trendz.service.tbdashboard.entity.DashboardRequestStatus;
import org.evriren.trendz.service.tbdashboard.entity.DashboardWidgetCreationRequest;
import org.evriren.trendz.service.tbwidget.NativeWidgetBundleService;
import org.evriren.trendz.service.tbwidget.entity.TbWidgetBundleStatus;
import org.evriren.trendz.service.tbwidget.entity.UploadWidgetBundleRequest;
import org.evriren.trendz.service.tbwidget.entity.UploadWidgetBundleStatus;
import org.evriren.trendz.service.tbwidget.entity.WidgetBundleLabel;

@RestController
@RequestMapping("/apiTrendz/tb")
public class TbDashboardWidgetController extends BaseController {

    /**
     * Shared by every handler. The catch blocks log the full stack trace here because the response
     * body carries only the message.
     */
    private static final Logger log = LoggerFactory.getLogger(TbDashboardWidgetController.class);

    /**
     * Both services are field-injected, so this controller only works when Spring creates it.
     * Built with new, both fields stay null and each call would end in the catch block.
     */
    @Autowired
    private NativeWidgetBundleService
            nativeWidgetBundleService;

    @Autowired
    private DashboardService dashboardService;

    /**
     * Spring Security checks this expression before the method body runs. A caller lacking both
     * authorities is rejected there and never reaches the try block, so that rejection is not one
     * of this method's 500 responses.
     */
    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/upload-native-widget-bundle", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> uploadNativeWidgetBundle (
            @RequestBody UploadWidgetBundleRequest request
    ) {
        try {
            // The URL comes from the request body, the token from the base class. The status
            // object the service returns is sent back unchanged.
            UploadWidgetBundleStatus bundleStatus = nativeWidgetBundleService.uploadNativeWidgetBundle(
                    request.getTrendzUrl(), getJwtToken()
            );

            return ResponseEntity.status(HttpStatus.OK).body(bundleStatus);
        } catch (Exception e) {
            log.error("Could not upload widget bundle", e);
            // Throwable.getMessage() may be null, in which case the 500 response has no body text.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/update-bundle-resources", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> updateNativeWidgetBundleResources (
            @RequestBody UploadWidgetBundleRequest request
    ) {
        try {
            // Takes the same request type and inputs as the upload endpoint, but calls
            // updateTbBundleResourceUrl instead.
            UploadWidgetBundleStatus bundleStatus =
                    nativeWidgetBundleService.updateTbBundleResourceUrl(request.getTrendzUrl(), getJwtToken());

            return ResponseEntity.status(HttpStatus.OK).body(bundleStatus);
        } catch (Exception e) {
            log.error("Could not update widget bundle resource url", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/load-all-native-widget-bundle-labels", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> getAllWidgetBundlesLabels (
    ) {
        try {
            // The list is serialized as a JSON array. An empty list still returns 200 with an
            // empty array, not an error.
            List<WidgetBundleLabel> allWidgetBundles =
                    nativeWidgetBundleService.getAllTrendzWidgetBundles(getJwtToken());

            return ResponseEntity.status(HttpStatus.OK).body(allWidgetBundles);
        } catch (Exception e) {
            log.error("Could not get widget bundle labels", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/select-widget-bundle", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> setSelectedWidgetBundle (
            @RequestBody WidgetBundleLabel widgetBundleLabel
    ) {
        try {
            // This is the only handler in the class that passes no token. The label from the body
            // goes straight to the service.
            nativeWidgetBundleService.selectWidgetBundle(widgetBundleLabel);
            // The success body is a hand-written JSON string rather than a serialized object.
            return ResponseEntity.status(HttpStatus.OK).body("{ \"status\" : \"OK\"}");
        } catch (Exception e) {
            log.error("Could not set selected widget bundle", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/get-bundle-status", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> getWidgetBundleStatus (
    ) {
        try {
            TbWidgetBundleStatus bundleStatus = nativeWidgetBundleService.getBundleStatus(getJwtToken());
            // Logged at info on every call. The output depends on TbWidgetBundleStatus.toString().
            log.info("widget bundle status is {}", bundleStatus);
            return ResponseEntity.status(HttpStatus.OK).body(bundleStatus);
        } catch (Exception e) {
            log.error("Could not get widget bundle status", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/load-all-dashboard-labels", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> getAllDashboardLabels (
    ) {
        try {
            List<DashboardLabel> allDashboardLabels = dashboardService.getAllDashboardLabels(getJwtToken());
            return ResponseEntity.status(HttpStatus.OK).body(allDashboardLabels);
        } catch (Exception e) {
            log.error("Could not get all dashboard labels", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/load-dashboard/{dashboardId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> getDashboard (
            @PathVariable("dashboardId") UUID dashboardId
    ) {
        // Spring converts the dashboardId path segment to a UUID before this method runs. A
        // malformed id fails during binding, so it never reaches this catch and never produces
        // this method's 500 response.
        try {
            DashboardData dashboard = dashboardService.getDashboard(dashboardId, getJwtToken());
            return ResponseEntity.status(HttpStatus.OK).body(dashboard);
        } catch (Exception e) {
            log.error("Could not get dashboard", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/create-dashboard", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> createDashboard (
            @RequestBody String dashboardName
    ) {
        try {
            // With a String parameter, Spring passes the whole raw request body as the name. For
            // example, a body sent as a JSON string keeps its surrounding quotes.
            DashboardData result = dashboardService.createDashboard(dashboardName, getJwtToken());
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (Exception e) {
            log.error("Could not create dashboard", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/add-business-entity-aliases-to-dashboard", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> createDashboardAliasesForEntity (
            @RequestBody DashboardAliasCreateRequest request
    ) {
        // The security user is passed along with the token, presumably so aliases can be scoped to
        // the caller.
        try {
            // Unlike the widget-creation handlers below, this one returns the full DashboardData
            // rather than a DashboardRequestStatus.
            DashboardData dashboard = dashboardService.createDashboardAliasesForEntity(
                    request.getDashboardId(),
                    request.getEntityName(),
                    request.getEntityId(),
                    getSecurityUser(),
                    getJwtToken()
            );
            return ResponseEntity.status(HttpStatus.OK).body(dashboard);
        } catch (Exception e) {
            log.error("Could not create dashboard aliases", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/create-basic-table-widget", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> createBasicTableViewOnDashboard (
            @RequestBody DashboardBasicTableWidgetCreationRequest request
    ) {
        try {
            // The dashboard id, entity alias id and state are taken from the body as-is. No
            // security user is passed here, unlike addViewOnDashboard.
            DashboardRequestStatus result =
                    dashboardService.createBasicTableWidget(
                            request.getDashboardId(),
                            request.getEntityAliasId(),
                            request.getState(),
                            getJwtToken()
                            );
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (Exception e) {
            log.error("Could not create basic table view", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/add-to-dashboard", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> addViewOnDashboard (
            @RequestBody DashboardWidgetCreationRequest request
    ) {
        try {
            // All six request fields are passed through unchanged, followed by the security user
            // and the token. Argument order must match the service signature, because several of
            // these values may share a type.
            DashboardRequestStatus result = dashboardService.addViewOnDashboard(
                    request.getUrl(),
                    request.getViewConfigId(),
                    request.getDashboardId(),
                    request.getState(),
                    request.getDashboardAlias(),
                    request.getFilterName(),
                    getSecurityUser(),
                    getJwtToken()
            );
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (Exception e) {
            log.error("Could not add view on dashboard", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }
}
