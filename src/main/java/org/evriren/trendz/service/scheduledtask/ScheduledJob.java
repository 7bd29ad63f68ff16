/*
 * Contract for a job with a UUID id that names the executor class that runs it.
 */
package org.evriren.trendz.service.scheduledtask;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.UUID;

/**
 * Jackson writes the concrete class name so that reading the JSON back rebuilds the right
 * implementation.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.CLASS
)
public interface ScheduledJob {
    UUID getId();

    void setId(UUID id);

    @JsonIgnore
    Class<? extends ScheduledJobExecutor> getExecutorClass();
}
