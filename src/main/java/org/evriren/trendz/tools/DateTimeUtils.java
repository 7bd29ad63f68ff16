package org.evriren.trendz.tools;

import java.time.Instant;

public class DateTimeUtils {

    /**
     * Epoch milliseconds as an ISO-8601 UTC instant, for messages; 0 gives 1970-01-01T00:00:00Z.
     */
    public static String fromTs(long ts) {
        // Sub-second parts are kept, e.g. 1500 gives 1970-01-01T00:00:01.500Z.
        return Instant.ofEpochMilli(ts).toString();
    }
}
