/*
 * Sends JSON commands over one WebSocket connection and turns each reply into a Mono, matching
 * replies to requests by command id. submitCommand stores a sink under the id in a shared
 * concurrent map and sends the serialized payload. onMessage parses each incoming text as an
 * EntityDataUpdate, takes the sink with the same id out of the map and completes it. A background
 * sweep fails entries that wait too long, and close fails the pending sinks before closing the
 * socket. The connection is opened in the constructor, with the token added to the URL as a query
 * parameter.
 */
package org.evriren.trendz.service.provider.ws;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.evriren.trendz.service.provider.ws.domain.EntityDataUpdate;

import reactor.core.publisher.Mono;

public class ReactiveWsClient extends WebSocketClient {

    private static final Logger log = LoggerFactory.getLogger(ReactiveWsClient.class);

    /**
     * Pending commands older than this, 60000 ms, are failed by clearExpiredTasks.
     */
    private static final long wsTaskTimeoutMs = TimeUnit.SECONDS.toMillis(60);

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Pending commands keyed by command id, touched by the subscribing thread, the socket thread
     * and the expiry thread. Putting an id that is already present replaces the older entry.
     */
    private Map<Integer, WsTask> cmdSinkMap = new ConcurrentHashMap<>();

    /**
     * Set by a successful connect and by onOpen, cleared by onClose and onError; submitCommand
     * reconnects when it is false.
     */
    private final AtomicBoolean isActive;

    private final String wsUrl;

    private ScheduledExecutorService taskCheckExecutor;

    public ReactiveWsClient(String wsUrl, URI uri, String token) {
        super(uri);
        this.isActive = new AtomicBoolean(false);
        this.wsUrl = wsUrl;
        connectToServer(token);
        // The sweep starts 10 s after construction and repeats every 10 s, so an unanswered
        // command fails between about 60 and 70 s after it was registered.
        taskCheckExecutor = Executors.newSingleThreadScheduledExecutor();
        taskCheckExecutor.scheduleAtFixedRate(this::clearExpiredTasks, 10, 10, TimeUnit.SECONDS);
        log.info("ReactiveWsClient created");
    }

    private synchronized void connectToServer(String token) {
        try {
            if (isActive.get()) return;
            // Replaces the URI passed to the constructor so the token travels as a query
            // parameter; the method is synchronized so concurrent callers do not connect at the
            // same time.
            this.uri = new URI(wsUrl + "?token=" + token);
            // connectBlocking waits until the handshake succeeds or fails; a false result becomes
            // an exception, so the caller cannot go on with an unconnected client.
            if (!this.connectBlocking()) {
                isActive.set(false);
                throw new IllegalStateException("Could not create WS connection");
            }
            isActive.set(true);
        } catch (Exception ex) {
            isActive.set(false);
            log.error("Error while create WS connection", ex);
            throw new IllegalStateException("Error while create WS connection", ex);
        }
    }

    @Override
    public void close() {
        log.warn("Closing Ws Client");
        if (taskCheckExecutor != null)
            taskCheckExecutor.shutdownNow();
        // Each pending sink is errored so its subscriber is not left waiting for a reply that can
        // no longer arrive.
        for (WsTask wsTask : cmdSinkMap.values()) {
            wsTask.getSink().error(new IllegalStateException("Ws connection closed"));
        }
        super.close();
    }

    public Mono<EntityDataUpdate> submitCommand(int cmdId, Object payload, String token) {
        if (!isActive.get()) {
            connectToServer(token);
        }
        final String raw = convertToText(payload);
        log.trace("send command {}", raw);

        // Mono.create is lazy: nothing is registered or sent until subscription, and each new
        // subscription sends the command again under the same id. The sink is stored before send,
        // so a reply cannot arrive ahead of its entry.
        Mono<EntityDataUpdate> mono = Mono.create(sink -> {
            cmdSinkMap.put(cmdId, new WsTask(sink, System.currentTimeMillis()));
            send(raw);
        });
        return mono;
    }

    private EntityDataUpdate parseDataUpdate(String raw) {
        try {
            return mapper.readValue(raw, EntityDataUpdate.class);
        } catch (IOException e) {
            throw new IllegalStateException("Could not parse WS responce " + raw, e);
        }
    }

    private String convertToText(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        log.trace("Ws client session opened {}", handshakedata);
        isActive.set(true);
    }

    @Override
    public void onMessage(String message) {
        log.trace("WS message received {}", message);
        EntityDataUpdate dataUpdate = parseDataUpdate(message);

        // A message whose id has no pending entry, for example one already expired, is only
        // logged.
        WsTask wsTask = cmdSinkMap.get(dataUpdate.getCmdId());
        if (wsTask != null) {
            cmdSinkMap.remove(dataUpdate.getCmdId());
            wsTask.getSink().success(dataUpdate);
        } else {
            log.warn("No destination found for incoming message {}", message);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        isActive.set(false);
        // Both onClose and onError end in close, which fails every command still waiting.
        close();
    }

    @Override
    public void onError(Exception ex) {
        log.error("Ws client session error", ex);
        isActive.set(false);
        close();
    }

    // Fails and drops commands that have waited longer than the timeout for a response
    private void clearExpiredTasks() {
        // For example, a task started at t=0 is not picked up by the sweep at 60 s because the
        // comparison is strict (60000 is not greater than 60000), but it is picked up at 70 s.
        Set<Integer> expiredTaskIds = cmdSinkMap.entrySet().stream()
                .filter(t -> System.currentTimeMillis() - t.getValue().getStartTs() > wsTaskTimeoutMs)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        expiredTaskIds.forEach(cmdId -> {
            // remove returns null when a reply arrived between the scan and this step, so that
            // task is not failed after it has already completed.
            WsTask task = cmdSinkMap.remove(cmdId);
            if (task != null)
                task.getSink().error(new IllegalStateException("ws task expired"));
        });
    }

}
