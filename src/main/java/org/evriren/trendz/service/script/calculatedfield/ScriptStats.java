/*
 * Per-script usage record read by the sweeper; lastInvocationTs starts at creation, so a script
 * compiled but never invoked expires one TTL after compiling.
 */
package org.evriren.trendz.service.script.calculatedfield;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;

@Data
public class ScriptStats {
    private final UUID id;
    private final AtomicLong invocationCount;
    private final AtomicLong lastInvocationTs;

    public ScriptStats(UUID id) {
        this.id = id;
        this.invocationCount = new AtomicLong();
        this.lastInvocationTs = new AtomicLong(System.currentTimeMillis());
    }
}
