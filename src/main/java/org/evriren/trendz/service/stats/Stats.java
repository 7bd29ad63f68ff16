/*
 * Timing record for one labelled piece of work on one thread. Its duration is endTs minus startTs,
 * in the timestamps' unit. The lag fields stay zero unless StatsCollector fills them relative to
 * an enclosing tick.
 */
package org.evriren.trendz.service.stats;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class Stats {

    private String label;
    private String threadName;
    private long startTs;
    private long endTs;
    private long startLag;
    private long endLag;

    public Stats(String label, String threadName, long startTs, long endTs) {
        this.label = label;
        this.threadName = threadName;
        this.startTs = startTs;
        this.endTs = endTs;
    }

    public long getDuration() {
        return endTs - startTs;
    }
}
