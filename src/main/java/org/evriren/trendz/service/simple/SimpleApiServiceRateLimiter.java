/*
 * Runs simplified-API tasks on a fixed-size worker pool with a bounded waiting queue, so at most
 * threadPoolSize tasks build at once and at most queueCapacity wait. submitTask returns a
 * ListenableFuture at once, and a worker then dispatches on the task type. Only
 * BuildViewByReferenceTask is handled, through SimpleApiService, with the result stored on the
 * task itself. initializeService creates the executors, so it must run before submitTask;
 * disposeService stops them.
 */
package org.evriren.trendz.service.simple;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.simple.BuildViewByReferenceTask;
import org.evriren.trendz.domain.simple.SimpleApiTask;
import org.evriren.trendz.domain.simple.SimpleViewReport;
import org.evriren.trendz.domain.simple.ViewConfigReference;
import org.evriren.trendz.exception.BadConfiguredTaskException;
import org.evriren.trendz.security.JwtSecurityUser;

@Service
public class SimpleApiServiceRateLimiter {

    private static final Logger log = LoggerFactory.getLogger(SimpleApiServiceRateLimiter.class);

    @Autowired
    private SimpleApiService simpleApiService;

    /**
     * Bounds requestQueue; once it is full and every thread is busy, new submissions go to the
     * rejection handler instead of waiting.
     */
    @Value("${executors.simpleApiRateLimiter.queueCapacity}")
    private int queueCapacity;
    @Value("${executors.simpleApiRateLimiter.threadPoolSize}")
    private int threadPoolSize;

    private BlockingQueue<Runnable> requestQueue;
    private ThreadPoolExecutor threadPool;
    private ListeningExecutorService listeningExecutorService;


    @PostConstruct
    public void initializeService() {
        this.requestQueue = new LinkedBlockingQueue<>(queueCapacity);
        // Core and maximum size are equal, so the pool never grows past threadPoolSize and the
        // zero keep-alive never retires a thread; the AbortPolicy given here is replaced on the
        // next line.
        this.threadPool = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 0L, TimeUnit.MILLISECONDS, requestQueue, new ThreadPoolExecutor.AbortPolicy());
        this.threadPool.setRejectedExecutionHandler(createRejectedExecutionHandler());
        // Submissions go through this decorator, so each runnable reaching the pool is a future
        // task, which the rejection handler's cast relies on.
        this.listeningExecutorService = MoreExecutors.listeningDecorator(this.threadPool);
    }

    @PreDestroy
    public void disposeService() {
        // Interrupts tasks that are running and leaves queued tasks unstarted.
        this.listeningExecutorService.shutdownNow();
    }


    public ListenableFuture<SimpleApiTask> submitTask(SimpleApiTask task) {
        ListenableFuture<SimpleApiTask> future = listeningExecutorService.submit(() -> {
            try {
                log.info("The task has been started {}", task.getClass());
                if(task instanceof BuildViewByReferenceTask) {
                    return processBuildViewTask((BuildViewByReferenceTask) task);
                }else {
                    throw new IllegalArgumentException("Task type is not supported: " + task);
                }
            } catch (IllegalArgumentException e) {
                throw new BadConfiguredTaskException("Not valid data are provided: ", e);
            } catch (Exception e) {
                throw new Exception("Error during task processing: " + e.getMessage(), e);
            }
        });
        log.info("The task has been submitted {}", task.getClass());
        return future;
    }

    private RejectedExecutionHandler createRejectedExecutionHandler() {
        // On a saturated pool the rejected task is cancelled instead of throwing
        // RejectedExecutionException, so submitTask still returns a future, which the caller sees
        // as cancelled.
        RejectedExecutionHandler rejectedExecutionHandler = (runnable, executor) -> {
            Future<?> future = (Future<?>) runnable;
            future.cancel(true);
            log.warn("Execution of given runnable is rejected");
        };
        return rejectedExecutionHandler;
    }


    /**
     * Mutates and returns the submitted task object, so the future's value is that same task now
     * carrying its SimpleViewReport.
     */
    private BuildViewByReferenceTask processBuildViewTask(BuildViewByReferenceTask buildTask) {
        ViewConfigReference buildTaskVcReference = buildTask.getReference();
        JwtSecurityUser buildTaskSecurityUser = buildTask.getSecurityUser();
        String buildTaskJwtToken = buildTask.getJwtToken();

        SimpleViewReport resultReport = simpleApiService.buildViewByReference(buildTaskVcReference, buildTaskSecurityUser, buildTaskJwtToken);
        buildTask.setResult(resultReport);
        return buildTask;
    }
}
