package org.evriren.trendz.ml.domain;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.trendz.domain.definition.view.config.DateAggregationUnit;

/**
 * A clustering model: the clusters learned from its dataset, and the settings of its scheduled
 * anomaly discovery.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClusterModel implements Model {

    private UUID id;
    private UUID tenantId;
    private String name;
    private long createTs;
    private ModelStatus status;
    private ModelType type;
    private MlProperties properties;
    private DatasetConfig datasetConfig;
    private List<ClusterInfo> clusters;
    /**
     * Settings of scheduled discovery: its job, whether it runs, and its time unit and count.
     */
    private UUID autodiscoverJobId;
    private boolean autodiscoverEnabled;
    private DateAggregationUnit unit;
    /**
     * Boxed, so it can be null when no count is set.
     */
    private Integer unitCount;

}
