/*
 * Runs each CachedTelemetryDao operation on the executor from DaoAsyncExecutorContainer and
 * exposes the result as a Mono. Because supplyAsync is called when a method is invoked, the work
 * starts at that moment rather than on subscription, and subscribing again does not rerun it. The
 * two save methods treat a unique constraint violation as a concurrent save of the same data: they
 * log a warning and complete empty. Any other integrity error becomes a TrendzInternalException.
 */
package org.evriren.trendz.dao.cache.telemetry;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.dao.DaoAsyncExecutorContainer;
import org.evriren.trendz.domain.cache.CachedTelemetry;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.exception.TrendzInternalException;

import reactor.core.publisher.Mono;

@Service
public class CachedTelemetryDaoAsync {
    private static final Logger log = LoggerFactory.getLogger(CachedTelemetryDaoAsync.class);
    /**
     * Supplies the executor on which every method here runs its work.
     */
    @Autowired
    private DaoAsyncExecutorContainer daoAsyncExecutorContainer;
    @Autowired
    private CachedTelemetryDao cachedTelemetryDao;

    /**
     * Emits the compatible headers with their points attached, or an error if the query fails.
     */
    public Mono<List<CachedTelemetry>> findAllCompatibleCachedTelemetriesAsync(Set<UUID> itemIds,
                                                                               long startTs,
                                                                               long endTs,
                                                                               FieldAggregation fieldAggregation,
                                                                               DateAggregationType equalDateAggregationType,
                                                                               UUID businessEntityFieldId,
                                                                               String function) {
        return Mono.fromFuture(CompletableFuture.supplyAsync(() -> cachedTelemetryDao
                        .findAllCompatibleCachedTelemetries(itemIds, startTs, endTs, fieldAggregation,
                                equalDateAggregationType, businessEntityFieldId, function)
                , daoAsyncExecutorContainer.getExecutorService())
        );
    }

    public Mono<UUID> saveAndMergeCachesAsync(CachedTelemetry cachedTelemetry,
                                              List<CachedTelemetry> oldTelemetryCaches) {
        // The null returned by the catch below makes the Mono complete empty instead of emitting
        // an id.
        return Mono.fromFuture(CompletableFuture.supplyAsync(() -> {
                    try {
                        return cachedTelemetryDao.saveAndMergeCaches(cachedTelemetry, oldTelemetryCaches);
                    } catch (DataIntegrityViolationException e) {
                        // A ConstraintViolationException cause is taken to mean another save of
                        // the same data got there first, so only a warning is logged.
                        if (e.getCause() instanceof ConstraintViolationException) {
                            log.warn("There is cache telemetry header saving error by violating unique constrain (async saving same data)");
                        } else {
                            // Any other integrity violation fails the Mono with a
                            // TrendzInternalException whose message includes the original
                            // exception's text.
                            throw new TrendzInternalException("There is unexpected exception:" + e);
                        }
                        return null;
                    }
                }
                , daoAsyncExecutorContainer.getExecutorService())
        );
    }

    /**
     * Same handling as saveAndMergeCachesAsync, but for a single save that does not remove old
     * caches.
     */
    public Mono<UUID> saveCachedTelemetryAsync(CachedTelemetry cachedTelemetry) {
        return Mono.fromFuture(CompletableFuture.supplyAsync(() -> {
                    try {
                        return cachedTelemetryDao.saveCachedTelemetry(cachedTelemetry);
                    } catch (DataIntegrityViolationException e) {
                        if (e.getCause() instanceof ConstraintViolationException) {
                            log.warn("There is cache telemetry header saving error by violating unique constrain (async saving same data)");
                        } else {
                            throw new TrendzInternalException("There is unexpected exception:" + e);
                        }
                        return null;
                    }
                }
                , daoAsyncExecutorContainer.getExecutorService())
        );
    }

    /**
     * Emits true once the tenant's caches are removed; on failure the Mono errors rather than
     * emitting false.
     */
    public Mono<Boolean> removeAllByTenantIdAsync(TenantId tenantId) {
        return Mono.fromFuture(CompletableFuture.supplyAsync(() -> {
                    cachedTelemetryDao.removeAllByTenantId(tenantId);
                    return true;
                }
                , daoAsyncExecutorContainer.getExecutorService())
        );
    }

    /**
     * Same as above, but for every cache of every tenant.
     */
    public Mono<Boolean> removeAllCacheAsync() {
        return Mono.fromFuture(CompletableFuture.supplyAsync(() -> {
                    cachedTelemetryDao.removeAllCache();
                    return true;
                }
                , daoAsyncExecutorContainer.getExecutorService())
        );
    }
}
