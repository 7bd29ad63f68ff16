/*
 * Holds the sink waiting for the reply to one WebSocket command and the time in milliseconds when
 * it was registered, which the expiry sweep compares with its timeout. Both fields are set once.
 */
package org.evriren.trendz.service.provider.ws;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.evriren.trendz.service.provider.ws.domain.EntityDataUpdate;

import reactor.core.publisher.MonoSink;

@EqualsAndHashCode
@ToString
public class WsTask {

    private final MonoSink<EntityDataUpdate> sink;

    private final long startTs;

    public WsTask(MonoSink<EntityDataUpdate> sink, long startTs) {
        this.sink = sink;
        this.startTs = startTs;
    }

    public MonoSink<EntityDataUpdate> getSink() {
        return sink;
    }

    public long getStartTs() {
        return startTs;
    }
}
