/*
 * Lombok data pairing a list of clusters with a list of anomalies.
 */
package org.evriren.trendz.ml.domain;

import java.util.List;

import lombok.Data;

@Data
public class ClusterReport {

    private List<ClusterInfo> clusters;
    private List<Anomaly> anomalies;

}
