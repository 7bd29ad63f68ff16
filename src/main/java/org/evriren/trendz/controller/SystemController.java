/*
 * Provides tenant-level administration endpoints under /apiTrendz/system. They clear telemetry and
 * local caches, read and set a licence key, and read and install palette settings. Services arrive
 * through the constructor, and each handler resolves the tenant or JWT token from the current
 * caller before delegating to the matching service. Both configuration endpoints stay mapped but
 * throw IllegalStateException on every call. Licence and palette setup problems come back as 400
 * responses with a text message instead of propagating exceptions.
 */
package org.evriren.trendz.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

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
import org.evriren.server.common.data.wl.PaletteSettings;
import org.evriren.trendz.domain.customize.AllPaletteSettings;
import org.evriren.trendz.domain.customize.PaletteSelection;
import org.evriren.trendz.service.SystemConfigService;
import org.evriren.trendz.service.cache.CachedTelemetryService;
import org.evriren.trendz.service.customize.CustomizationService;
import org.evriren.trendz.service.provider.cache.CacheService;
import org.evriren.trendz.subscription.LicenceService;
import org.evriren.trendz.subscription.TrendzLicenceInfo;
import org.evriren.trendz.subscription.TrendzLicenceKey;
import org.evriren.trendz.tools.json.JsonUtils;

@RestController
@RequestMapping("/apiTrendz/system")
public class SystemController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(SystemController.class);

    private final CachedTelemetryService cachedTelemetryService;
    private final CacheService cacheService;
    private final SystemConfigService systemConfigService;
    private final LicenceService licenceService;
    private final CustomizationService customizationService;

    /**
     * With constructor injection the service fields can be final, and the bean cannot be created
     * unless every one of them is supplied.
     */
    @Autowired
    public SystemController(CachedTelemetryService cachedTelemetryService,
                            CacheService cacheService,
                            SystemConfigService systemConfigService,
                            LicenceService licenceService,
                            CustomizationService customizationService) {
        this.cachedTelemetryService = cachedTelemetryService;
        this.cacheService = cacheService;
        this.systemConfigService = systemConfigService;
        this.licenceService = licenceService;
        this.customizationService = customizationService;
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/caches/telemetry/remove", method = RequestMethod.POST)
    @ResponseBody
    public boolean removeTelemetryCaches() {
        // block() waits for the reactive removal to finish, so true is returned only after the
        // tenant's telemetry caches are removed. An error from the removal is rethrown here
        // instead of producing true.
        cachedTelemetryService.removeAllCacheByTenantId(getSecurityUser().getTenant()).block();
        return true;
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/caches/local/remove", method = RequestMethod.POST)
    @ResponseBody
    public boolean removeLocalCaches() {
        // No tenant is passed; CacheService decides which caches are cleared.
        cacheService.clearCaches();
        return true;
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/configurations", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> provideSystemConfigurations() {
        // Every call ends in this exception, which reaches the framework's exception handling
        // instead of producing a body.
        throw new IllegalStateException("provideSystemConfigurations API is deprecated and should not be used");
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/configurations", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> setupSystemConfigurations(@RequestBody JsonNode requestNode) {
        // Same as the GET mapping: the request body is ignored and every call throws.
        throw new IllegalStateException("setupSystemConfigurations API is deprecated and should not be used");
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/licence/info", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> provideLicenceInfo() {
        // Licence info is looked up by the caller's tenant id and returned unchanged with status
        // 200.
        UUID tenantId = getSecurityUser().getTenantId();
        TrendzLicenceInfo licenceInfo = licenceService.provideLicenceInfo(tenantId);
        return ResponseEntity.ok(licenceInfo);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/licence", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> provideLicenceKey() {
        UUID tenantId = getSecurityUser().getTenantId();
        TrendzLicenceKey licenceKey = licenceService.provideLicenceKey(tenantId);

        ObjectNode infoObject = JsonUtils.getObjectMapper().createObjectNode();
        // A tenant with no stored key still gets 200 with {"licence_key": null}. The cast selects
        // the String overload of put, so an explicit JSON null is written.
        if (licenceKey == null) {
            infoObject.put("licence_key", (String) null);
        } else {
            infoObject.put("licence_key", licenceKey.getLicenceKey());
        }
        return ResponseEntity.ok(infoObject);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/licence", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> setupLicenceKey(@RequestBody JsonNode requestNode) {
        // get returns null only for an absent field or a non-object body, and either gives 400. A
        // field that is present but not text passes this check, and textValue() then yields null.
        // For example, {"licence_key": 5} sends a null key to validation.
        JsonNode licenceKeyNode = requestNode.get("licence_key");
        if (licenceKeyNode == null) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("The field \"licence_key\" is not present.");
        }
        String licenceKey = licenceKeyNode.textValue();

        UUID tenantId = getSecurityUser().getTenantId();
        TrendzLicenceKey licence = new TrendzLicenceKey(tenantId, licenceKey);
        // Validation runs before storing, so an invalid key never reaches setupLicenceKey and the
        // caller gets 400.
        boolean isValid = licenceService.validateLicenceKey(licence);
        if (isValid) {
            licenceService.setupLicenceKey(licence);
            return ResponseEntity.ok("The licence key is set successfully!");
        } else {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("The licence key is not valid!");
        }
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/palette", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> provideAllPaletteSettings() {
        // Palette settings are fetched with the caller's JWT token and security user and returned
        // as-is.
        AllPaletteSettings allPaletteSettings = customizationService.getAllPaletteSettings(this.getJwtToken(), this.getSecurityUser());
        return ResponseEntity.ok(allPaletteSettings);
    }

    @PreAuthorize("hasAnyAuthority('TENANT_ADMIN', 'CUSTOMER_USER')")
    @RequestMapping(value = "/palette/{selection}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> setupPaletteSettings(@RequestBody PaletteSettings settings, @PathVariable("selection") PaletteSelection selection) {
        // Any exception from setupPalette becomes a 400 whose body is "Error during palette setup:
        // " plus the exception message, with a null message printed as "null".
        try {
            customizationService.setupPalette(settings, selection, this.getJwtToken(), this.getSecurityUser());
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Error during palette setup: " + e.getMessage());
        }
        return ResponseEntity.ok("Palette settings were installed.");
    }
}
