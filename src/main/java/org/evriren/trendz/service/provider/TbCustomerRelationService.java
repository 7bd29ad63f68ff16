/*
 * Resolves tenant display names and the set of customers a user can see. Tenant names come from
 * customization data and are memoised in tenantMap. Customer lists are loaded once per user from
 * the API and held in a Spring cache obtained in init, which must run before any customer lookup.
 * Each customer list feeds both an id set that includes the user's own customer and an id-to-name
 * dictionary.
 */
package org.evriren.trendz.service.provider;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.Customer;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.server.common.data.id.IdBased;
import org.evriren.trendz.dao.customize.CustomizationDao;
import org.evriren.trendz.domain.customize.CustomizationData;
import org.evriren.trendz.security.AuthenticationService;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.security.TokenExtractor;
import org.evriren.trendz.service.provider.cache.CacheConfigurationName;

@Service
public class TbCustomerRelationService {

    private static final Logger log = LoggerFactory.getLogger(TbCustomerRelationService.class);

    @Autowired private AuthenticationService authenticationService;
    @Autowired private TbRestDataSource apiClient;
    @Autowired private CustomizationDao customizationDao;
    @Autowired private TokenExtractor tokenExtractor;
    @Autowired
    private CacheManager cacheManager;

    private Cache subcustomerCache;

    /**
     * A concurrent map with no eviction. Tenant labels stay cached for the service's lifetime, and
     * concurrent callers share this map safely.
     */
    private final Map<UUID, String> tenantMap = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() {
        // Looked up after injection because cacheManager is field-injected; the cache name comes
        // from CacheConfigurationName.
        subcustomerCache = cacheManager.getCache(CacheConfigurationName.subcustomerCacheName.getValue());
    }

    public String getTenantName(UUID tenantId) {
        // Customization data is loaded only on the first request for a tenant. With no data, the
        // tenant's UUID string is cached as its name.
        return tenantMap.computeIfAbsent(tenantId,
                id -> customizationDao.getCustomizationData(id).map(CustomizationData::getTenantLabel).orElse(id.toString()));
    }

    public Set<UUID> getAllSubCustomerIds(JwtSecurityUser user, String jwtToken) {
        Set<UUID> customerIdSet = getAllCustomers(user, jwtToken).stream().map(IdBased::getUuidId).collect(Collectors.toSet());
        // The user's own customer id is added to the loaded ids, so it is in the set even when the
        // API list omits it.
        customerIdSet.add(user.getCustomerId());
        return customerIdSet;
    }

    public Map<UUID, String> getCustomerDictionary(String jwtToken) {
        JwtSecurityUser user = tokenExtractor.getJwtSecUser(jwtToken);
        // Collectors.toMap throws on a repeated id or a null name.
        Map<UUID, String> dictionary = getAllCustomers(user, jwtToken).stream().collect(Collectors.toMap(IdBased::getUuidId, Customer::getName));
        // The null-id entry lets items without a real customer id resolve to a name.
        dictionary.put(EntityId.NULL_UUID, "None");
        return dictionary;
    }

    /**
     * Caches per user, so each distinct JwtSecurityUser key triggers one blocking load.
     */
    private Set<Customer> getAllCustomers(JwtSecurityUser user, String jwtToken) {
        // Spring runs the loader only on a cache miss and wraps any exception it throws in
        // Cache.ValueRetrievalException.
        return subcustomerCache.get(user, () ->
                apiClient.loadCustomers(null, null, null, user, jwtToken).collectList().map(HashSet::new).block());
    }
}
