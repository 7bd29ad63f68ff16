/*
 * Base for the metric services, holding the Micrometer registry that subclasses register their
 * meters in.
 */
package org.evriren.trendz.service.metrics;

import io.micrometer.core.instrument.MeterRegistry;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class MetricService {

    protected final MeterRegistry meterRegistry;

    public MetricService(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

}
