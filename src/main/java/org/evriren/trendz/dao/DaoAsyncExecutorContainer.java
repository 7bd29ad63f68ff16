/*
 * Holds a single fixed pool of 20 threads. Asynchronous DAO wrappers submit their database work to
 * this pool, and it is shut down when the Spring context destroys this bean.
 */
package org.evriren.trendz.dao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DaoAsyncExecutorContainer {
    private static final Logger log = LoggerFactory.getLogger(DaoAsyncExecutorContainer.class);

    private final ExecutorService executorService = Executors.newFixedThreadPool(20);

    @PreDestroy
    public void disposeService() {
        // Interrupts tasks that are running and drops any still queued.
        executorService.shutdownNow();
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }
}
