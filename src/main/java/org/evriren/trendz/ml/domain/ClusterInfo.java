/*
 * Lombok data describing one cluster: ids, segment count and percent, duration, score range,
 * centroid, example series keyed by UUID, and histogram. It can be built through the builder or
 * either constructor.
 */
package org.evriren.trendz.ml.domain;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class ClusterInfo {

    private UUID id;
    private long clusterId;
    private int segmentsCount;
    private int segmentsPercent;
    private long durationMs;
    private double minScore;
    private double maxScore;
    private List<ScoredPoint> centroid;
    private Map<UUID, List<ScoredPoint>> clusterExamples;
    private List<ScoredPoint> histogram;

}
