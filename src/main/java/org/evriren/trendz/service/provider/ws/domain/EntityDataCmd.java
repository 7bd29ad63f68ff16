package org.evriren.trendz.service.provider.ws.domain;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityDataQuery;

/**
 * Websocket command running an entity data query. The latest-value and timeseries subscriptions
 * of the command are never set by this project, so they are kept as plain values.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class EntityDataCmd extends DataCmd {

    private final EntityDataQuery query;
    private final EntityHistoryCmd historyCmd;
    private final Object latestCmd;
    private final Object tsCmd;

    /**
     * callSuper makes cmdId, held by DataCmd, part of equals, hashCode and toString.
     */
    public EntityDataCmd(int cmdId, EntityDataQuery query, EntityHistoryCmd historyCmd, Object latestCmd, Object tsCmd) {
        super(cmdId);
        this.query = query;
        this.historyCmd = historyCmd;
        this.latestCmd = latestCmd;
        this.tsCmd = tsCmd;
    }
}
