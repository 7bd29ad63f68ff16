/*
 * Holds the timing of one TbWebClient call: when it was scheduled, started and ended, the
 * rate-limit delay, and two values derived once in the constructor.
 */
package org.evriren.trendz.service.provider;

import lombok.Data;

@Data
public class TbWebRequestExecutionInfo {

    private long schedulingTs;
    private long startTs;
    private long endTs;

    private long rateLimitDelay;
    private long exchangeDelay;
    private long executionTime;

    public TbWebRequestExecutionInfo(long schedulingTs, long startTs, long endTs, long rateLimitDelay) {
        this.setSchedulingTs(schedulingTs);
        this.setStartTs(startTs);
        this.setEndTs(endTs);
        this.setRateLimitDelay(rateLimitDelay);
        // Example: start 1000, end 1500 and delay 200 give an exchangeDelay of 300 and an
        // executionTime of 500. Calling a setter later does not recompute these two values.
        this.setExchangeDelay(endTs - startTs - rateLimitDelay);
        this.setExecutionTime(endTs - startTs);
    }

    public void setSchedulingTs(long schedulingTs) {
        this.schedulingTs = schedulingTs;
    }

    public void setStartTs(long startTs) {
        this.startTs = startTs;
    }

    public void setEndTs(long endTs) {
        this.endTs = endTs;
    }

    public void setRateLimitDelay(long rateLimitDelay) {
        this.rateLimitDelay = rateLimitDelay;
    }

    public void setExchangeDelay(long exchangeDelay) {
        this.exchangeDelay = exchangeDelay;
    }

    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }
}
