/*
 * Runs cluster tasks in the background on a single-thread pool, so submitted tasks execute one at
 * a time in submission order. Each task's state is tracked in a shared cache that marks it in
 * progress, finished or cancelled. The pool is created after injection and shut down, interrupting
 * any running task, when the bean is destroyed.
 */
package org.evriren.trendz.ml;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.ml.domain.ClusterReport;
import org.evriren.trendz.ml.domain.ClusterTask;
import org.evriren.trendz.ml.domain.DataVector;
import org.evriren.trendz.ml.util.FakeMlDataFetcher;

@Component
public class MLService {

    private static final Logger log = LoggerFactory.getLogger(MLService.class);

    @Autowired
    private ClusterTaskCache clusterTaskCache;

    @Autowired
    private ClusteringService clusteringService;

    @Autowired
    private FakeMlDataFetcher fakeMlDataFetcher;

    private ExecutorService taskExecutorService;

    @PostConstruct
    public void init() {
        taskExecutorService = Executors.newFixedThreadPool(1);
    }

    @PreDestroy
    public void destroy() {
        taskExecutorService.shutdownNow();
    }

    /**
     * Returns at once with the new task's id, before the job runs. The task is added to the cache
     * before submission so a caller can look it up right away.
     */
    public ClusterTask runAsyncClusterTask(TenantId tenantId, String jwtToken) {
        ClusterTask clusterTask = new ClusterTask();
        clusterTask.setId(TimeStampUUIDGenerator.generateId());
        clusterTaskCache.addInProgressTask(clusterTask);
        log.info("Submit Cluster Task for execution {}", clusterTask.getId());

        taskExecutorService.submit(() -> {
            try {
                log.info("Start executing cluster task {}", clusterTask.getId());
                ClusterReport clusterReport = null;
                clusterTask.setClusterReport(clusterReport);
                clusterTaskCache.finishTask(clusterTask.getId());
                log.debug("Cluster task ready {}", clusterTask.getId());
            } catch (Exception ex) {
                log.error("Problem while executing cluster task " + clusterTask.getId(), ex);
                clusterTaskCache.cancelTask(clusterTask.getId(), ex.getMessage());
            }
        });
        return clusterTask;
    }

    private List<DataVector> fetchData() {
        List<DataVector> data = fakeMlDataFetcher.fetch();
        return data;
    }


}
