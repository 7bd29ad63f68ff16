/*
 * Lombok's @Data generates getters, setters, equals, hashCode and toString for these mutable
 * fields.
 */
package org.evriren.trendz.subscription;

import lombok.Data;

@Data
public class SubscriptionState {
    private boolean valid;
    private long checkTs;
    private long actualAssets;
    private long allowedAssets;
    private long actualDevices;
    private long allowedDevices;
    private String errorMsg;
}
