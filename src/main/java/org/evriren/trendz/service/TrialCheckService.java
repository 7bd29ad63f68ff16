/*
 * Holds a logger, a single-thread scheduled executor and a day-precision date formatter as
 * per-instance state.
 */
package org.evriren.trendz.service;

import java.text.SimpleDateFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrialCheckService {

    private static final Logger log = LoggerFactory.getLogger(TrialCheckService.class);
    /**
     * The executor's single worker runs scheduled tasks one at a time.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
}
