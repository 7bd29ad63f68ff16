package org.evriren.trendz.ml.domain;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stretch of an item's data that fits no cluster well; data holds its scored points.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Anomaly {

    private UUID id;
    private UUID itemId;
    private String itemName;
    /**
     * Bounds of the stretch that data covers.
     */
    private long startTs;
    private long endTs;
    private long clusterId;
    private double score;
    private int scoreIndex;
    private List<ScoredPoint> data;
    private UUID modelId;
    private UUID taskId;

}
