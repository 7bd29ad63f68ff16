/*
 * Holds one cache's settings, a time-to-live in minutes and a maximum entry count; both are boxed
 * and may be null when unset.
 */
package org.evriren.trendz.service.provider.cache;

import lombok.Data;

@Data
public class CaffeineCacheSpecs {

    private Integer timeToLiveInMinutes;
    private Integer maxSize;

}
