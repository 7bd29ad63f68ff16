package org.evriren.trendz.service.provider.ws.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.evriren.server.common.data.kv.Aggregation;

/**
 * The generated constructor follows field order, so moving fields silently changes what positional
 * callers pass, especially the adjacent long values.
 */
@Data
@AllArgsConstructor
public class EntityHistoryCmd {
    private List<String> keys;//  - list of string keys to request
    private long startTs; // - the start timestamp in milliseconds of the search time range;
    private long endTs; // - the end timestamp in milliseconds of the search time range;
    private long interval; // - the aggregation interval, in milliseconds. Set to 0 to disable aggregation;
    private int limit;// - the max number of data points to fetch;
    private Aggregation agg; // - the aggregation function, one of: “MIN”, “MAX”, “AVG”, “SUM”, “COUNT”, “NONE”.
    private boolean fetchLatestPreviousPoint;
}
