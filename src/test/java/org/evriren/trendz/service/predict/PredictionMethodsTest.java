/*
 * Runs three forecasting methods on generated hourly series and compares their forecasts with the
 * generating formula. The series helper builds points at whole hours from zero. Each predict call
 * receives the learning points, the last learning timestamp, an end timestamp and a one-hour step.
 * The ARIMA test shows the output list begins with the learning points and ends with the forecast.
 */
package org.evriren.trendz.service.predict;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongToDoubleFunction;

import org.evriren.trendz.service.predict.PredictionService.Point;
import org.evriren.trendz.service.predict.executors.FFTLearnMethod;
import org.evriren.trendz.service.predict.executors.OLSRegressionMethod;
import org.junit.jupiter.api.Test;

class PredictionMethodsTest {

    private static final long HOUR = 3_600_000L;

    /**
     * Point i has timestamp i hours and value f(i), so i = 0 sits at ts 0.
     */
    private static List<Point> series(int size, LongToDoubleFunction f) {
        List<Point> points = new ArrayList<>();
        for (long i = 0; i < size; i++) {
            points.add(new Point(i * HOUR, f.applyAsDouble(i)));
        }
        return points;
    }

    @Test
    void fourierMethodContinuesADailyCycle() {
        // A slow rise of 0.01 per hour plus a daily sine wave of amplitude 3.
        LongToDoubleFunction cycle = i -> 20 + 0.01 * i + 3 * Math.sin(2 * Math.PI * i / 24);
        // One week of hourly data: 24 * 7 = 168 points, indices 0 to 167.
        List<Point> learn = series(24 * 7, cycle);
        long last = learn.get(learn.size() - 1).getTs();

        List<Point> predicted = new FFTLearnMethod().predict(learn, last, last + 24 * HOUR, HOUR);

        // The last 24 results are the forecast hours, indices 168 to 191.
        List<Point> future = predicted.subList(predicted.size() - 24, predicted.size());
        for (int k = 0; k < 24; k++) {
            long index = 24 * 7 + k;
            assertThat(future.get(k).getTs()).isEqualTo(index * HOUR);
            // Each forecast must stay within 0.3 of the formula at the same index.
            assertThat(future.get(k).getValue()).isCloseTo(cycle.applyAsDouble(index), within(0.3));
        }
    }

    @Test
    void sparkArimaRunsOnTheSparkLibraries() {
        List<Point> learn = series(48, i -> 10 + 0.5 * i + 0.1 * Math.sin(i));
        long last = learn.get(learn.size() - 1).getTs();

        List<Point> predicted = new SparkArima().predict(learn, last, last + 6 * HOUR, HOUR);

        // 48 learning points followed by 6 forecast points.
        assertThat(predicted).hasSize(48 + 6);
        // The first forecast point comes one step after the last learning timestamp.
        assertThat(predicted.get(48).getTs()).isEqualTo(last + HOUR);
        // a steady rise of 0.5 per hour goes on past the learn set
        assertThat(predicted.get(53).getValue()).isGreaterThan(predicted.get(48).getValue()).isCloseTo(10 + 0.5 * 53, within(1.5));
    }

    @Test
    void olsMethodFollowsALine() {
        List<Point> learn = series(10, i -> 3 + 2 * i);
        long last = learn.get(learn.size() - 1).getTs();

        List<Point> predicted = new OLSRegressionMethod().predict(learn, last, last + 2 * HOUR, HOUR);

        // The forecast runs 2 hours past 9 hours, so the final point is at 11 hours.
        assertThat(predicted.get(predicted.size() - 1).getTs()).isEqualTo(11 * HOUR);
        // On the line at i = 11: 3 + 2 * 11 = 25.
        assertThat(predicted.get(predicted.size() - 1).getValue()).isCloseTo(25.0, within(1e-6));
    }
}
