/*
 * Loads a page of entity data by sending an entity-data query over a shared WebSocket and waiting
 * for the matching reply. Each call takes a fresh command id, wraps the query in a single-command
 * wrapper and submits it through one ReactiveWsClient. That client is created on first use, or
 * whenever the current one is no longer open, with the caller's JWT. The socket URL is derived
 * from the configured API URL, and the client is closed when the bean is destroyed.
 */
package org.evriren.trendz.service.provider.ws;

import com.google.common.collect.Lists;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.evriren.trendz.service.provider.tb3.PageData;
import org.evriren.trendz.service.provider.tb3.tb31filter.TbFilterQueryBuilder;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityData;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityDataQuery;
import org.evriren.trendz.service.provider.ws.domain.EntityDataCmd;
import org.evriren.trendz.service.provider.ws.domain.TelemetryPluginCmdsWrapper;

import reactor.core.publisher.Mono;

@Component
public class TbWebsocketClient {

    private static final Logger log = LoggerFactory.getLogger(TbWebsocketClient.class);

    private final AtomicInteger cmdCounter = new AtomicInteger(1);

    private final int wsLimit = 100000;

    @Value("${tb.api.url}")
    private String tbApiUrl;

    @Autowired
    private TbFilterQueryBuilder tbFilterQueryBuilder;


    /**
     * Shared by all callers and replaced under the lock in getWsClient when it is found closed.
     */
    private ReactiveWsClient wsClient;

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void shutdown() {
        if (wsClient != null) {
            // Closing fails any commands still awaiting replies.
            wsClient.close();
        }
    }

    public Mono<PageData<EntityData>> loadEntityDataByQuery(EntityDataQuery entityQuery, String jwtToken) {
        // The same id goes into the command and becomes the key ReactiveWsClient uses to route the
        // reply back to this Mono.
        int nextCmdId = getNextCmdId();
        EntityDataCmd cmd = new EntityDataCmd(nextCmdId, entityQuery, null, null, null);
        TelemetryPluginCmdsWrapper cmdsWrapper = new TelemetryPluginCmdsWrapper();
        cmdsWrapper.setEntityDataCmds(Lists.newArrayList(cmd));

        // Only the data page of the update is passed on; the JWT is passed again so the client can
        // reconnect if it has dropped.
        return getWsClient(jwtToken).submitCommand(nextCmdId, cmdsWrapper, jwtToken)
                .map(raw -> raw.getData());
    }

    // Command ids wrap back to the start once the counter reaches 10000
    private int getNextCmdId() {
        // The counter starts at 1, so the first id is 2. After 10000 has been returned, the next
        // call resets the counter to 1 and returns 2, so ids run from 2 to 10000.
        cmdCounter.compareAndSet(10000, 1);
        return cmdCounter.incrementAndGet();
    }

    private ReactiveWsClient getWsClient(String jwtToken) {
        // Lock-free fast path for the usual case of an open client. A client that is not open is
        // closed here so its pending commands fail.
        if (wsClient != null) {
            if (wsClient.isOpen()) {
                return wsClient;
            } else {
                wsClient.close();
            }
        }
        synchronized (this) {
            // Checked again under the lock because another thread may have replaced the client in
            // the meantime.
            if (wsClient != null) {
                if (wsClient.isOpen()) {
                    return wsClient;
                } else {
                    wsClient.close();
                }
            }
            String wsUrl = buildWsUrl();
            try {
                // The constructor connects at once and throws IllegalStateException if the
                // connection cannot be made.
                wsClient = new ReactiveWsClient(wsUrl, new URI(wsUrl), jwtToken);
                return wsClient;
            } catch (URISyntaxException e) {
                throw new IllegalStateException("WS URI not valid");
            }
        }
    }

    private String buildWsUrl() {
        String wsUrl = "";
        String port = StringUtils.substringAfter(tbApiUrl, ":");
        if (tbApiUrl.startsWith("https://")) {
            wsUrl = tbApiUrl.replace("https://", "wss://");

            if (StringUtils.isBlank(port)) {
                port = "443";
            }
        } else {
            wsUrl = tbApiUrl.replace("http://", "ws://");

            if (StringUtils.isBlank(port)) {
                port = "80";
            }
        }

        wsUrl += "/api/ws/plugins/telemetry";
        return wsUrl;
    }
}
