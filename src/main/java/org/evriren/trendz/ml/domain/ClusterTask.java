/*
 * Lombok data tracking a clustering job's timestamps, finished and canceled state, cancel reason
 * and report.
 */
package org.evriren.trendz.ml.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.UUID;

import lombok.Data;
import reactor.core.Disposable;

@Data
public class ClusterTask {

    private UUID id;
    private long createdAt;
    private long finishedAt;
    private boolean finished;
    private boolean canceled;
    private String cancelReason;

    /**
     * JsonIgnore keeps the Reactor Disposable handle out of JSON output.
     */
    @JsonIgnore
    private Disposable disposableTask;

    private ClusterReport clusterReport;

}
