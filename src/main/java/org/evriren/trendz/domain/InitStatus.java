/*
 * Holds the progress of a discovery run: state flags, an error message, the DiscoverConfig used, a
 * start timestamp, and counts for assets, devices and relations. Lombok generates the accessors,
 * equals, builder and constructors.
 */
package org.evriren.trendz.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.evriren.trendz.service.definition.DiscoverConfig;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class InitStatus {

    private boolean inited;
    private boolean inProgress;
    private boolean failed;
    private String errMessage;
    private DiscoverConfig discoverConfig;
    private long startTs;
    private String currentState;

    private int assetTypes = 0;
    private int assetsDetected = 0;
    private int assetsAnalyzed = 0;

    private int deviceTypes = 0;
    private int devicesDetected = 0;
    private int devicesAnalyzed = 0;

    private int relationsDetected;

}
