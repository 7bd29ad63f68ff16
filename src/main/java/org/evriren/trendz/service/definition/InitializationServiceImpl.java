/*
 * Tracks the initialization state of each tenant and runs topology discovery for a tenant in the
 * background. Two shared caches hold the state. One maps a tenant id to its InitStatus, which
 * holds counters, flags and discovery settings. The other maps it to a Boolean that is true while
 * a load runs. initTopology claims the load flag, stores a fresh status and queues refreshTopology
 * on one worker thread, which discovers, merges and saves the topology, then writes the final
 * status and releases the flag. A daily job writes device and asset counts into the status of each
 * user's tenant.
 */
package org.evriren.trendz.service.definition;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.dao.scheduledtask.ScheduledTaskDao;
import org.evriren.trendz.domain.InitStatus;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.security.AuthenticationService;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.provider.TbAssetService;
import org.evriren.trendz.service.provider.TbDeviceService;
import org.evriren.trendz.service.provider.cache.CacheConfigurationName;

@Service
public class InitializationServiceImpl implements InitializationService {

    private static final Logger log = LoggerFactory.getLogger(InitializationServiceImpl.class);

    @Autowired
    private TopologyDiscovery topologyDiscovery;
    @Autowired
    private TopologyMergeService topologyMergeService;
    @Autowired
    private BusinessEntityService businessEntityService;
    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private TbDeviceService deviceService;
    @Autowired
    private TbAssetService assetService;
    @Autowired
    private ScheduledTaskDao scheduledTaskDao;
    @Autowired
    private CacheManager cacheManager;
    @Autowired
    private TransactionTemplate transactionTemplate;

    private Cache tenantInitStatusCache;
    private Cache tenantLoadStatusCache;

    /**
     * One worker thread, so queued refreshes for all tenants run one after another in submission
     * order, never in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Seeds both caches for each tenant id returned by findDiscoveredTenants. An entry that is
     * already present is left as it is, so a status or load flag the cache still holds is not
     * overwritten.
     */
    @PostConstruct
    public void init(){
        this.tenantInitStatusCache = cacheManager.getCache(CacheConfigurationName.tenantInitStatusCacheName.getValue());
        this.tenantLoadStatusCache = cacheManager.getCache(CacheConfigurationName.tenantLoadStatusCacheName.getValue());

       Set<UUID> tenantIds  =  businessEntityService.findDiscoveredTenants();
       for (UUID tenantId: tenantIds) {
           // The tenant counts as inited when it already has at least one business entity.
           if(tenantInitStatusCache.get(tenantId) == null){
               InitStatus initStatus = InitStatus.builder()
                       .inited(businessEntityService.hasAnyEntity(tenantId))
                       .inProgress(false)
                       .discoverConfig(new DiscoverConfig(500, 5))
                       .build();

               tenantInitStatusCache.put(tenantId, initStatus);
           }
           // False means no topology load is running for the tenant.
           if(tenantLoadStatusCache.get(tenantId) == null){
               tenantLoadStatusCache.put(tenantId, false);
           }
       }
        log.info("Defined statuses for {} tenants", tenantIds.size());
    }

    @PreDestroy
    public void close(){
        // Stops the worker: queued refreshes are dropped and a running one is sent an interrupt.
        executor.shutdownNow();
    }

    /**
     * Runs every 24 hours (86,400,000 ms), counted from the end of the previous run. When several
     * users share a tenant, the last user processed sets that tenant's counts.
     */
    @Scheduled(fixedDelay = 86_400_000)
    public void scheduledItemCounting() {
        // The try covers the whole loop, so an exception for one user ends the run, and the
        // remaining users are not counted until the next run.
        try {
            List<JwtSecurityUser> allUsers = scheduledTaskDao.getAllUsers();
            log.info("Start count items for {} users", allUsers.size());
            for (JwtSecurityUser user : allUsers) {
                TenantId tenantId = user.getTenant();
                String jwtToken = authenticationService.loadJwtToken(user);

                Set<String> deviceTypes = deviceService.loadDeviceTypes(jwtToken);
                Set<String> assetTypes = assetService.loadAssetTypes(jwtToken);
                // Sums the sizes of the per-type device sets; for example, types {a, b} with 3 and
                // 4 devices give 7.
                int deviceCount = deviceService.loadDeviceTypes(jwtToken).stream()
                        .map(deviceType -> deviceService.loadDeviceByType(deviceType, jwtToken))
                        .mapToInt(Set::size).sum();
                int assetCount = assetService.loadAssetTypes(jwtToken).stream()
                        .map(assetType -> assetService.loadAssetByType(assetType, jwtToken))
                        .mapToInt(Set::size).sum();

                // Reuses the cached status, or a new default one, so only the four counters change
                // and the progress flags keep their values.
                InitStatus initStatus = getInitStatus(tenantId);
                initStatus.setDeviceTypes(deviceTypes.size());
                initStatus.setDevicesDetected(deviceCount);
                initStatus.setAssetTypes(assetTypes.size());
                initStatus.setAssetsDetected(assetCount);
                log.info("Item counters for {} {}", user, initStatus);
                tenantInitStatusCache.put(tenantId.getId(), initStatus);
            }
        } catch (Exception ex) {
            // The full stack trace is logged only when debug logging is on; otherwise only the
            // message is logged.
            if (log.isDebugEnabled()) {
                log.error("Error during scheduled item counting.", ex);
            } else {
                log.error("Error during scheduled item counting. {}", ex.getMessage());
            }
        }
    }

    /**
     * On a cache miss, the Spring Cache contract runs the loader and stores its result: a status
     * that is not in progress and is inited only if the tenant has an entity.
     */
    @Override
    public InitStatus getInitStatus(TenantId tenantId) {
        return tenantInitStatusCache.get(tenantId.getId(), () -> {
            boolean hasAnyEntity = businessEntityService.hasAnyEntity(tenantId.getId());
            return InitStatus.builder()
                    .inited(hasAnyEntity)
                    .inProgress(false)
                    .discoverConfig(new DiscoverConfig(500, 5))
                    .build();
        });
    }

    @Override
    public void refreshInitStatus(TenantId tenantId) {
        // Unlike getInitStatus, this never creates a status: a missing entry raises
        // IllegalStateException.
        InitStatus initStatus = tenantInitStatusCache.get(tenantId.getId(), InitStatus.class);
        if (initStatus == null) {
            throw new IllegalStateException("The init status of the tenant is not found!");
        }

        // Only the inited flag is recalculated; the counters and progress fields keep their cached
        // values.
        initStatus.setInited(businessEntityService.hasAnyEntity(tenantId.getId()));
        tenantInitStatusCache.put(tenantId.getId(), initStatus);
    }

    /**
     * Returns at once with the starting status. A second call for the same tenant is rejected
     * while the load flag is true, and only refreshTopology's finally block releases that flag.
     */
    @Override
    public InitStatus initTopology(TenantId tenantId, DiscoverConfig discoverConfig, String jwtToken) {

        boolean inProgress = Boolean.TRUE.equals(this.tenantLoadStatusCache.get(tenantId.getId(), () -> false));

        if(inProgress){
            throw new IllegalStateException("Other initialization request is in progress. Skip");
        }

        // Claimed before the work is queued, so any call that arrives before the refresh ends is
        // rejected above.
        tenantLoadStatusCache.put(tenantId.getId(), true);

        // A new object rather than the cached one, so counters and errors from a previous run do
        // not carry over.
        InitStatus status = new InitStatus();
        status.setDiscoverConfig(new DiscoverConfig(500, 5));

        status.setInited(false);
        status.setInProgress(true);
        status.setFailed(false);
        status.setErrMessage(null);

        status.setAssetsAnalyzed(0);
        status.setAssetsDetected(0);
        status.setAssetTypes(0);
        status.setDeviceTypes(0);
        status.setDevicesDetected(0);
        status.setDevicesAnalyzed(0);
        status.setRelationsDetected(0);
        status.setStartTs(System.currentTimeMillis());

        // The caller's settings replace the default set above.
        status.setDiscoverConfig(discoverConfig);

        status.setCurrentState("Connecting");

        // Stored before submitting, so that refreshTopology, which reads the status from the
        // cache, works on this object and callers see "Connecting" at once.
        this.tenantInitStatusCache.put(tenantId.getId(), status);

        log.info("Start topology refresh");
        // The returned Future is not kept, so an exception from the refresh reaches no caller; the
        // outcome shows only in the cached status and the log.
        executor.submit(() -> refreshTopology(tenantId, discoverConfig, jwtToken));

        return getInitStatus(tenantId);
    }

    private InitStatus refreshTopology(TenantId tenantId, DiscoverConfig discoverConfig, String jwtToken) {

        // The status is handed to discovery, so it can record progress in it while it works.
        InitStatus status = getInitStatus(tenantId);

        try {

            List<BusinessEntity> oldEntities = businessEntityService.getAllEntities(tenantId);

            List<BusinessEntity> freshTopology = topologyDiscovery.discoverTopology(discoverConfig, status, jwtToken, tenantId);

            List<BusinessEntity> mergedTopology = topologyMergeService.merge(oldEntities, freshTopology);

            // All old entities are deleted before the merged ones are saved, in one transaction, so
            // a failed save rolls the deletes back and the tenant keeps its old topology.
            transactionTemplate.executeWithoutResult(tx -> {
                oldEntities.forEach(e -> businessEntityService.deleteEntity(tenantId, e.getId()));

                mergedTopology.forEach(e -> businessEntityService.save(tenantId, e));
            });

            // Reached only after the transaction commits; if anything throws, the catch marks the
            // status failed instead.
            status.setInited(true);
            status.setCurrentState("Finished");
            log.info("Topology refresh finished for {}. Updated {} entities. Status {}", tenantId, mergedTopology.size(), status);

            return status;

        } catch (Exception ex) {


            log.error("Topology refresh error", ex);
            status.setCurrentState("Failed - " + ex.getMessage());
            // The message goes into both the state text and errMessage, so a status poll shows why
            // the refresh failed.
            status.setErrMessage("Topology fetch failed - " + ex.getMessage());
            status.setFailed(true);

            throw new IllegalStateException(ex);
        } finally {
            // Runs on success and on failure: clears inProgress, saves the final status and
            // releases the load flag, so the tenant can start a new refresh.
            status.setInProgress(false);

            this.tenantInitStatusCache.put(tenantId.getId(), status);
            this.tenantLoadStatusCache.put(tenantId.getId(), false);
        }
    }


}
