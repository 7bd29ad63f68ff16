/*
 * Runs one telemetry-saving job. It loads the user's JWT and the job's view config, validates the
 * config, then saves the view's values for the window from the job's last execution time to the
 * moment this run began. The job is returned with its last execution time moved to that moment, so
 * a caller that stores it starts the next window there.
 */
package org.evriren.trendz.service.scheduledtask.tbdatasaving;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.security.AuthenticationService;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.ViewConfigService;
import org.evriren.trendz.service.scheduledtask.ScheduledJob;
import org.evriren.trendz.service.scheduledtask.ScheduledJobExecutor;

@Service
public class TbDataSavingJobExecutor implements ScheduledJobExecutor {

    private static final Logger log = LoggerFactory.getLogger(TbDataSavingJobExecutor.class);
    @Autowired
    private ViewConfigService viewConfigService;
    @Autowired
    private SavingCalculatedTelemetryService savingCalculatedTelemetryService;
    @Autowired
    private AuthenticationService authenticationService;


    @Override
    public ScheduledJob goJob(ScheduledJob scheduledJob, JwtSecurityUser user) {
        var job = ((TbDataSavingJob)scheduledJob);
        // Taken before any work, so data arriving during this run falls into the next window.
        long startExecutionTime = System.currentTimeMillis();

        String jwtToken = authenticationService.loadJwtToken(user);
        // A missing config fails here with NoSuchElementException.
        ViewConfig viewConfig = viewConfigService.findConfigById(jwtToken, user, job.getViewConfigId()).orElseThrow();
        try {
            savingCalculatedTelemetryService.validateViewConfig(user, viewConfig);
        } catch (Exception e) {
            // Validation failures are rethrown as IllegalStateException carrying the original
            // message, and no saving is attempted.
            throw new IllegalStateException("The given View Config is not valid for telemetry saving job: "+e.getMessage(), e);
        }

        savingCalculatedTelemetryService.saveTelemetryToTb(jwtToken, user, viewConfig, job.getLastExecutionTime(), startExecutionTime);

        // Reached only if saving did not throw, so a failed run leaves the window start unchanged
        // for the next attempt.
        job.setLastExecutionTime(startExecutionTime);
        return job;
    }
}
