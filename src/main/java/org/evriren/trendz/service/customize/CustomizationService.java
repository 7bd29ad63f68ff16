/*
 * Keeps per-tenant customization data, which is the palette selection and palette settings plus
 * first and last visit times. It combines that data with the palette loaded from the TB
 * white-labeling source. Reads go through a Spring cache keyed by tenant UUID. A cache miss loads
 * the record from the DAO, or creates and stores a default one. Writes update the cache first and
 * then the DAO, so later reads see the new value without reloading.
 */
package org.evriren.trendz.service.customize;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.wl.PaletteSettings;
import org.evriren.server.common.data.wl.WhiteLabelingParams;
import org.evriren.trendz.dao.customize.CustomizationDao;
import org.evriren.trendz.domain.customize.AllPaletteSettings;
import org.evriren.trendz.domain.customize.CustomizationData;
import org.evriren.trendz.domain.customize.PaletteSelection;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.provider.TbRestDataSource;
import org.evriren.trendz.service.provider.cache.CacheConfigurationName;

@Service
public class CustomizationService {

    private static final Logger log = LoggerFactory.getLogger(CustomizationService.class);

    @Autowired
    private TbRestDataSource tbRestDataSource;

    @Autowired
    private CustomizationDao customizationDao;

    @Autowired
    private CacheManager cacheManager;

    /**
     * Cache of CustomizationData keyed by tenant UUID. It stays null until init runs, so any call
     * before Spring's post-construct step would fail.
     */
    private Cache customizationCache;

    @PostConstruct
    public void init () {
        // The cache is looked up once by its configured name after injection, and every method
        // shares that one instance.
        customizationCache =
                cacheManager.getCache(CacheConfigurationName.tenantCustomizationCacheName.getValue());
    }

    /**
     * Records a visit only as a side effect. On a cache miss the loader bumps lastVisitTs and
     * persists it, or creates the tenant's default record. On a cache hit nothing is written, so
     * there is at most one write for each cache entry lifetime.
     */
    public void performTracking (JwtSecurityUser securityUser, String jwtToken) {
        CustomizationData data = provideCustomizationData(securityUser.getTenantId(), jwtToken);
        log.trace("Customization data is provided: {}", data);
    }

    public AllPaletteSettings getAllPaletteSettings (String jwtToken, JwtSecurityUser securityUser) {
        CustomizationData data = provideCustomizationData(securityUser.getTenantId(), jwtToken);
        // A failed or absent TB palette becomes null here, so callers still get the tenant's own
        // selection and settings.
        PaletteSettings tbSettings = getTbPaletteSettings(jwtToken).orElse(null);
        return AllPaletteSettings.builder()
                .selection(data.getPaletteSelection())
                .trendzSettings(data.getPaletteSettings())
                .tbSettings(tbSettings)
                .build();
    }

    public void setupPalette (PaletteSettings settings,
                              PaletteSelection selection,
                              String jwtToken,
                              JwtSecurityUser securityUser) {
        Optional<PaletteSettings> paletteSettings = getTbPaletteSettings(jwtToken);
        // The TB palette is checked before anything is read or written, so a rejected TB_SELECTION
        // leaves both the cache and the store unchanged.
        if (paletteSettings.isEmpty() && selection == PaletteSelection.TB_SELECTION) {
            throw new NotImplementedException("TB service does not have white labeling");
        }
        CustomizationData data = provideCustomizationData(securityUser.getTenantId(), jwtToken);
        data.setPaletteSelection(selection);
        data.setPaletteSettings(settings);
        saveCustomizationData(data);
    }

    private Optional<PaletteSettings> getTbPaletteSettings(String jwtToken) {
        try {
            // The reactive result is blocked on for the current thread. Any exception, including
            // one thrown while blocking, is logged and turned into an empty Optional.
            return tbRestDataSource.loadCurrentWhiteLabelParams(null, jwtToken)
                    .map(opt -> opt.map(WhiteLabelingParams::getPaletteSettings))
                    .block();
        } catch (Exception e) {
            log.error("Can not load White Labeling params", e);
            return Optional.empty();
        }
    }

    private CustomizationData provideCustomizationData (UUID tenantId, String jwtToken) {
        // Cache.get with a loader runs the lambda only when the tenant is not cached, and stores
        // what it returns. An existing record gets lastVisitTs set to now and saved. A missing one
        // is built from the token's label and saved, so the first request for a new tenant writes
        // a row.
        return customizationCache.get(tenantId, () -> {
            return customizationDao.getCustomizationData(tenantId).map(data -> {
                long now = System.currentTimeMillis();
                data.setLastVisitTs(now);
                customizationDao.setupCustomizationData(data);
                return data;
            }).orElseGet(() -> {
                String label = getLabelFromToken(jwtToken);
                log.info("New tenant is discovered! Label = {}, ID = {}", label, tenantId);
                CustomizationData defaultData = createDefaultCustomizationData(tenantId, label);
                customizationDao.setupCustomizationData(defaultData);
                return defaultData;
            });
        });
    }

    private void saveCustomizationData (CustomizationData data) {
        // The cache is updated before the DAO. If the DAO call throws, the cache still holds the
        // new data.
        customizationCache.put(data.getTenantId(), data);
        customizationDao.setupCustomizationData(data);
    }

    private CustomizationData createDefaultCustomizationData (UUID tenantId, String label) {
        long now = System.currentTimeMillis();
        // A new tenant starts with equal first and last visit times, the DEFAULT selection and no
        // palette settings of its own.
        return CustomizationData.builder()
                .tenantId(tenantId)
                .tenantLabel(label)
                .firstVisitTs(now)
                .lastVisitTs(now)
                .paletteSelection(PaletteSelection.DEFAULT)
                .paletteSettings(null)
                .build();
    }

    private String getLabelFromToken(String jwtToken) {
        try {

            // Keeps the header and payload and appends a bare dot, giving an unsigned token that
            // parseClaimsJwt accepts. The signature part is dropped and not checked. A token with
            // fewer than two dot-separated parts throws an index error, which is caught below.
            String[] splitToken = jwtToken.split("\\.");
            String unsignedToken = splitToken[0] + "." + splitToken[1] + ".";

            Claims body = Jwts.parser().parseClaimsJwt(unsignedToken).getBody();
            // The label is the "sub" claim read as a String. It is null when the claim is absent.
            return body.get("sub", String.class);
        } catch (Exception ex) {
            log.error("Invalid JWT Token", ex);
            // Any parse failure surfaces as BadCredentialsException, so a bad token stops creation
            // of the default record.
            throw new BadCredentialsException("Invalid JWT token: ", ex);
        }
    }
}
