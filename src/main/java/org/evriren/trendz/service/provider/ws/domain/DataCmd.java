/*
 * Lombok value object holding one final command id, set by its constructor.
 */
package org.evriren.trendz.service.provider.ws.domain;

import lombok.Data;

@Data
public class DataCmd {
    private final int cmdId;
}
