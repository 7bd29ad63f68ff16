/*
 * Caches a customer id-to-name dictionary and tenant labels. The dictionary is loaded in bulk
 * through the REST data source with a caller's JWT and rebuilt after 24 hours. Tenant labels are
 * filled one tenant at a time from customization data. Double-checked locking on volatile fields
 * lets only one thread reload at a time.
 */
package org.evriren.trendz.service.view;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.server.common.data.Customer;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.server.common.data.id.IdBased;
import org.evriren.trendz.dao.customize.CustomizationDao;
import org.evriren.trendz.domain.customize.CustomizationData;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.security.TokenExtractor;
import org.evriren.trendz.service.SystemConfigService;
import org.evriren.trendz.service.provider.TbRestDataSource;

@Component
public class CustomerCache {
    private static final Logger log = LoggerFactory.getLogger(CustomerCache.class);
    /**
     * 24 hours is 86,400,000 ms.
     */
    private static final long refreshIntervalMs = TimeUnit.HOURS.toMillis(24);

    @Autowired
    private TbRestDataSource apiClient;
    @Autowired
    private TokenExtractor tokenExtractor;
    @Autowired
    private SystemConfigService systemConfigService;
    @Autowired
    private CustomizationDao customizationDao;

    private volatile long lastUpdateTs;
    /**
     * Published only after it is fully built, and callers receive this same instance.
     */
    private volatile Map<UUID, String> customerDictionary;

    /**
     * Entries are never evicted by this class.
     */
    private final Map<UUID, String> tenantMap = new ConcurrentHashMap<>();

    /**
     * The customers loaded depend on the token of whichever caller triggers a load, and every
     * caller shares that result until it expires.
     */
    public Map<UUID, String> getCustomerDictionary(String jwtToken) {
        if (refreshRequired()) {
            synchronized (this) {
                // Rechecked under the lock so threads that waited skip the reload another thread
                // has just done.
                if (refreshRequired()) {
                    initDictionary(jwtToken);
                }
            }
        }
        return customerDictionary;
    }

    public String getTenantName(UUID tenantId) {
        // The id's string form is cached when no customization exists.
        return tenantMap.computeIfAbsent(tenantId,
                id -> customizationDao.getCustomizationData(id)
                        .map(CustomizationData::getTenantLabel)
                        .orElse(id.toString()));
    }

    private void initDictionary(String jwtToken) {
        JwtSecurityUser secUser = tokenExtractor.getJwtSecUser(jwtToken);
        // block() waits for the full list, and duplicate ids would make toMap throw.
        Map<UUID, String> dictionary = apiClient.loadCustomers(null, null, null, secUser, jwtToken).collectList()
                .block().stream().collect(Collectors.toMap(IdBased::getUuidId, Customer::getName));
        dictionary.put(EntityId.NULL_UUID, "None");
        // The timestamp is written before the volatile map, so a reader that sees the new map also
        // sees the new time.
        lastUpdateTs = System.currentTimeMillis();
        customerDictionary = dictionary;
        log.info("Customer Dictionary loaded {}", customerDictionary.size());
    }

    private boolean refreshRequired() {
        // Loaded at 1,000 ms, the dictionary is stale once the clock passes 86,401,000 ms.
        return this.customerDictionary == null || (System.currentTimeMillis() - this.lastUpdateTs) > refreshIntervalMs;
    }
}
