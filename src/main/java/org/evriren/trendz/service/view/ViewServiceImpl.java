/*
 * Runs view builds on two fixed thread pools, one for UI requests and one for model data, and
 * tracks each build as a ViewTask in ViewTaskCache. buildWithGivenExecutor creates the task,
 * starts the reactive build on the chosen pool and links the subscription to the task. On success
 * it attaches measurements and a trace and finishes the task; on error it cancels the task. The
 * synchronous methods start an async build and then poll the cache with growing sleeps until the
 * task is finished, cancelled or out of time.
 */
package org.evriren.trendz.service.view;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.measurement.MeasurementInfo;
import org.evriren.trendz.domain.measurement.MeasurementLogger;
import org.evriren.trendz.domain.measurement.MeasurementReport;
import org.evriren.trendz.domain.measurement.RequestTrace;
import org.evriren.trendz.domain.measurement.TraceBuilder;
import org.evriren.trendz.domain.runtime.ViewReport;
import org.evriren.trendz.domain.runtime.ViewTask;
import org.evriren.trendz.exception.AbortTaskException;
import org.evriren.trendz.exception.TrendzInternalException;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Service
public class ViewServiceImpl implements ViewService {

    private static final Logger log = LoggerFactory.getLogger(ViewServiceImpl.class);

    @Autowired
    private ViewTaskCache viewTaskCache;

    @Autowired
    private ViewBuildingService viewBuildingService;

    @Autowired
    private MeasurementLogger measurementLogger;

    @Autowired
    private TraceBuilder traceBuilder;

    private ExecutorService uiTaskExecutorService;

    private ExecutorService modelTaskExecutorService;

    @Value("${executors.uiBuild}")
    private int uiBuildThreadCount;

    @Value("${executors.modelBuild}")
    private int modelBuildThreadCount;

    /**
     * Upper bound, in milliseconds, for the polling sleep in viewTaskWaiting.
     */
    @Value("1000")
    private long sleepTimeMax;

    @PostConstruct
    public void init() {
        // Pool sizes come from the executors.uiBuild and executors.modelBuild properties.
        uiTaskExecutorService = Executors.newFixedThreadPool(uiBuildThreadCount);
        modelTaskExecutorService = Executors.newFixedThreadPool(modelBuildThreadCount);
    }

    @PreDestroy
    public void destroy() {
        // shutdownNow also interrupts build threads that are still running.
        uiTaskExecutorService.shutdownNow();
        modelTaskExecutorService.shutdownNow();
    }

    @Override
    public ViewReport buildView(ViewConfig viewConfig, TenantId tenantId, String jwtToken) {
        ViewTask viewTask = buildViewAsync(viewConfig, tenantId, jwtToken);
        try {
            // Long.MAX_VALUE makes the wait effectively unbounded; a cancelled task still ends it
            // with TrendzInternalException, which is not caught here.
            viewTaskWaiting(viewTask, Long.MAX_VALUE);
        } catch (TimeoutException ex) {
            log.error("TimeoutException during view building.", ex);
        }
        return viewTask.getResult();
    }

    @Override
    public ViewReport buildViewWithTimeout(ViewConfig viewConfig, TenantId tenantId, String jwtToken, long timeout) throws TimeoutException {
        ViewTask viewTask = buildViewAsync(viewConfig, tenantId, jwtToken);
        viewTaskWaiting(viewTask, timeout);
        return viewTask.getResult();
    }

    @Override
    public ViewTask buildViewAsync(ViewConfig viewConfig, TenantId tenantId, String jwtToken) {
        return buildWithGivenExecutor(viewConfig, tenantId, jwtToken, uiTaskExecutorService);
    }

    @Override
    public ViewTask buildViewAsyncForModel(ViewConfig viewConfig, TenantId tenantId, String jwtToken) {
        return buildWithGivenExecutor(viewConfig, tenantId, jwtToken, modelTaskExecutorService);
    }

    /**
     * The task is created in the cache before the build starts, so callers can track it as soon as
     * this method returns.
     */
    private ViewTask buildWithGivenExecutor(ViewConfig viewConfig, TenantId tenantId, String jwtToken, ExecutorService executorService) {
        ViewTask viewTask = viewTaskCache.createTask(tenantId, viewConfig);
        MeasurementReport measurementReport = new MeasurementReport();

        // subscribeOn runs the chain on the given pool, so this method returns without waiting for
        // the build. The first step calls waitDisposableAssignationToTask, paired with the
        // assignDisposableToTask call made on the calling thread after subscribe returns.
        Disposable disposable = Mono.just(new Object())
                .subscribeOn(Schedulers.fromExecutorService(executorService))
                .doOnNext(o -> viewTaskCache.waitDisposableAssignationToTask(viewTask))
                .doOnNext(o -> log.info("Start building View Report for task {}", viewTask.getId()))
                .flatMap(o -> viewBuildingService.buildView(viewConfig, viewTask, tenantId, jwtToken, measurementReport))
                .subscribe(
                    viewReport -> {
                        // Measurements are grouped by task type, so all FIELD_PROCESSING entries,
                        // for example, end up in one list under one key.
                        Map<MeasuredTaskType, List<MeasurementInfo>> taskTypeListMap = measurementReport.getMeasurements()
                                .stream()
                                .collect(Collectors.groupingBy(MeasurementInfo::getType, Collectors.toList()));

                        RequestTrace trace = traceBuilder.buildRequestTrace(measurementReport);
                        measurementLogger.log(viewTask);
                        viewTask.setRequestMeasurement(taskTypeListMap);
                        viewTask.setTrace(trace);
                        // finishTask comes last, after the measurement map and the trace are set
                        // on the task.
                        viewTaskCache.finishTask(viewTask, viewReport);
                    },
                    throwable -> {
                        // Aborts come from cancellation checks during the build; the task is left
                        // as it is and only a warning is logged.
                        if (throwable instanceof AbortTaskException) {
                            log.warn("View report build task was aborted");
                            return;
                        }
                        // A throwable without a message is reported as a fixed text plus its class
                        // name, and that message also becomes the task's cancel reason.
                        String errorMessage = throwable.getMessage() == null ? "View report build was failed with error: " + throwable.getClass().getName() : throwable.getMessage();
                        String configDetails = " for viewConfig " + viewConfig.getId() + " [" + viewConfig.getName() + "]";
                        log.error(errorMessage + configDetails, throwable);

                        viewTaskCache.cancelTask(viewTask.getId(), errorMessage);
                    });

        viewTaskCache.assignDisposableToTask(viewTask, disposable);

        return viewTask;
    }

    /**
     * Polls the cache until the task is finished or cancelled. Sleeps double from 10 ms up to
     * sleepTimeMax: 10, 20, 40, and so on up to 640, then 1000 each round. The timeout is in
     * milliseconds and fires once elapsed time exceeds it. The task is re-read from the cache each
     * round, and a missing task ends the wait with TrendzInternalException.
     */
    private void viewTaskWaiting(ViewTask viewTask, long timeout) throws TimeoutException {
        long startTs = System.currentTimeMillis();

        long sleepTime = 10;
        UUID taskId = viewTask.getId();
        try {
            while (true) {
                if (viewTask.isFinished() || viewTask.isCanceled()) {
                    break;
                }
                if (timeout < System.currentTimeMillis() - startTs) {
                    throw new TimeoutException();
                }
                TimeUnit.MILLISECONDS.sleep(sleepTime);
                sleepTime = Math.min(sleepTime << 1, sleepTimeMax);

                viewTask = viewTaskCache.getTask(taskId).orElseThrow(TrendzInternalException::new);
            }
        } catch (TimeoutException te) {
            // On timeout the task is cancelled in the cache before the caller gets a
            // TimeoutException with a fixed message.
            viewTaskCache.cancelTask(taskId, te.getMessage());
            throw new TimeoutException("Task processing reached timeout.");
        } catch (Exception e) {
            // Any other failure, including interruption during sleep or a task missing from the
            // cache, also cancels the task and is rethrown wrapped.
            viewTaskCache.cancelTask(taskId, e.getMessage());
            throw new TrendzInternalException("Exception was occurred during waiting of view build.", e);
        }
        // A task cancelled elsewhere ends the wait with an exception carrying its cancel reason,
        // so neither synchronous method returns a result for a cancelled task.
        if (viewTask.isCanceled()) {
            throw new TrendzInternalException("Exception was occurred during waiting of view build. Reason: " + viewTask.getCancelReason());
        }
    }

}
