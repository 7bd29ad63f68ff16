/*
 * Wraps reactive publishers or plain suppliers so that their execution is timed and recorded as a
 * MeasurementInfo in a shared MeasurementReport. The Flux variant collects into a list and
 * delegates to the Mono variant, while the Supplier variant times the call synchronously.
 */
package org.evriren.trendz.domain.measurement;

import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Service
public class MeasurementService {

    public <T> Flux<T> performWithMeasurement(Flux<T> publisher,
                                              MeasurementReport measurementReport,
                                              long scheduleTs,
                                              MeasuredTaskType type,
                                              MeasurementParameters measurementParameters) {
        // Because the whole Flux is collected, the end timestamp marks completion of the entire
        // stream, and elements are re-emitted only after that.
        return performWithMeasurement(publisher.collectList(), measurementReport, scheduleTs, type, measurementParameters)
                .flatMapIterable(list -> list);
    }

    public <T> Mono<T> performWithMeasurement(Mono<T> publisher,
                                              MeasurementReport measurementReport,
                                              long scheduleTs,
                                              MeasuredTaskType type,
                                              MeasurementParameters measurementParameters) {
        MeasurementInfo measurement = new MeasurementInfo();
        measurement.setType(type);
        measurement.setScheduleTs(scheduleTs);
        measurement.setMeasurementParameters(measurementParameters);
        // Added before subscription, so the measurement appears in the report even if the
        // publisher never runs.
        measurementReport.getMeasurements().add(measurement);
        // Starting from a dummy value delays the start timestamp until subscription rather than
        // assembly. The end timestamp is set only when the publisher emits, so an empty or failing
        // publisher leaves it unset.
        return Mono.just(new Object())
                .doOnNext(o -> measurement.setRuntimeStartTs(System.currentTimeMillis()))
                .flatMap(o -> publisher)
                .doOnNext(o -> measurement.setRuntimeEndTs(System.currentTimeMillis()));
    }

    public <T> T performWithMeasurement(Supplier<T> action,
                                            MeasurementReport measurementReport,
                                            MeasuredTaskType type,
                                            MeasurementParameters measurementParameters) {
        MeasurementInfo measurement = new MeasurementInfo();
        measurement.setType(type);
        // A zero schedule timestamp makes the logger use the runtime start in its place.
        measurement.setScheduleTs(0);
        measurement.setMeasurementParameters(measurementParameters);
        measurement.setRuntimeStartTs(System.currentTimeMillis());
        T result = action.get();
        measurement.setRuntimeEndTs(System.currentTimeMillis());
        // Recorded only after the action returns, so an exception from the supplier leaves no
        // entry.
        measurementReport.getMeasurements().add(measurement);
        return result;
    }
}
