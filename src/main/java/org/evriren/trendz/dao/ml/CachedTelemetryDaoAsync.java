/*
 * Runs each cache operation of the DAO on a shared pool of 20 threads and returns its outcome as a
 * Mono. Every method calls CompletableFuture.supplyAsync at once, so the database work starts when
 * the method is called, whether or not the Mono is ever subscribed. The two save methods log a
 * unique-constraint violation as a warning and still emit true; any other failure ends the Mono
 * with an error. The removal methods have no handler, so their exceptions fail the Mono.
 */
package org.evriren.trendz.dao.ml;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.cache.CachedTelemetry;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;

import reactor.core.publisher.Mono;

@Slf4j
@Service
public class CachedTelemetryDaoAsync {

    @Autowired
    private CachedTelemetryDao cachedTelemetryDao;

    /**
     * All five methods share this pool: at most 20 DAO calls run at once, and further tasks wait
     * in the pool's queue.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(20);

    public Mono<List<CachedTelemetry>> findAllCompatibleCachedTelemetriesAsync(Set<UUID> itemIds,
                                                                               long startTs,
                                                                               long endTs,
                                                                               FieldAggregation fieldAggregation,
                                                                               DateAggregationType equalDateAggregationType,
                                                                               UUID businessEntityFieldId,
                                                                               String function) {
        // The headers in the emitted list already carry their points, because the DAO attaches
        // them before it returns.
        return Mono.fromFuture(CompletableFuture.supplyAsync(() -> cachedTelemetryDao.findAllCompatibleCachedTelemetries(itemIds, startTs, endTs,
                fieldAggregation, equalDateAggregationType, businessEntityFieldId, function), executorService));
    }

    public Mono<Boolean> saveOneAndRemoveListAsync(CachedTelemetry cachedTelemetry,
                                                   List<CachedTelemetry> cachedTelemetryList) {
        return Mono.fromFuture(CompletableFuture.supplyAsync(() -> {
            try {
                cachedTelemetryDao.saveOneAndRemoveList(cachedTelemetry, cachedTelemetryList);
            } catch (DataIntegrityViolationException e) {
                // Only an integrity error caused by a constraint violation is tolerated; e.g. when
                // two tasks save the same header, the one that breaks the constraint logs a
                // warning and its Mono still emits true.
                if (e.getCause() instanceof ConstraintViolationException) {
                    log.warn("There is cache telemetry header saving error by violating unique constrain (async saving same data)");
                } else {
                    // Any other integrity error is rethrown as IllegalStateException, with the
                    // original's text in its message, and the Mono ends with an error.
                    throw new IllegalStateException("There is unexpected exception:" + e);
                }
            }
            // true is also emitted after a tolerated violation, so it means the task finished, not
            // that rows were written; in saveOneAndRemoveList the transaction rolled back, so the
            // removals were undone too.
            return true;
        }, executorService));
    }

    public Mono<Boolean> saveCachedTelemetryAsync(CachedTelemetry cachedTelemetry) {
        return Mono.fromFuture(CompletableFuture.supplyAsync(() -> {
            try {
                cachedTelemetryDao.saveCachedTelemetry(cachedTelemetry);
            } catch (DataIntegrityViolationException e) {
                if (e.getCause() instanceof ConstraintViolationException) {
                    log.warn("There is cache telemetry header saving error by violating unique constrain (async saving same data)");
                } else {
                    throw new IllegalStateException("There is unexpected exception:" + e);
                }
            }
            return true;
        }, executorService));
    }

    public Mono<Boolean> removeAllByTenantIdAsync(TenantId tenantId) {
        return Mono.fromFuture(CompletableFuture.supplyAsync(() -> {
            // No handler here, so any exception from the DAO fails the Mono.
            cachedTelemetryDao.removeAllByTenantId(tenantId);
            return true;
        }, executorService));
    }

    public Mono<Boolean> removeAllCacheAsync() {
        return Mono.fromFuture(CompletableFuture.supplyAsync(() -> {
            cachedTelemetryDao.removeAllCache();
            return true;
        }, executorService));
    }

}
