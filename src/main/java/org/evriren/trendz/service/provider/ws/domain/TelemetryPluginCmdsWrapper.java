/*
 * Mutable Lombok bean that carries a list of entity data commands.
 */
package org.evriren.trendz.service.provider.ws.domain;

import java.util.List;

import lombok.Data;

@Data
public class TelemetryPluginCmdsWrapper {
    private List<EntityDataCmd> entityDataCmds;
}
