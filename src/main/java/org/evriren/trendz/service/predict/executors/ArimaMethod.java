/*
 * Forecasts with an ARIMA model built from one AR term, one MA term and first differencing, fitted
 * with the ML strategy. Only the learned values feed the model, so their timestamps are treated as
 * evenly spaced. The result is the learned points followed by the forecast, stamped forward from
 * the start by step.
 */
package org.evriren.trendz.service.predict.executors;

import com.github.signaflo.timeseries.TimeSeries;
import com.github.signaflo.timeseries.forecast.Forecast;
import com.github.signaflo.timeseries.model.arima.Arima;
import com.github.signaflo.timeseries.model.arima.ArimaCoefficients;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.service.predict.PredictionMethodExecutor;
import org.evriren.trendz.service.predict.PredictionService.Point;

@Component
public class ArimaMethod implements PredictionMethodExecutor {

    private static final Logger log = LoggerFactory.getLogger(ArimaMethod.class);


    @Override
    public List<Point> predict(List<Point> learnSet, long predictStartTs, long predictEndTs, long step) {
        // Integer division counts whole steps. Start 0, end 10000 and step 3000 give 3 forecast
        // points.
        int forecastSize = (int) ((predictEndTs - predictStartTs) / step);

        double[] input = learnSet.stream().mapToDouble(Point::getValue).toArray();
        TimeSeries inputTimeSeries = TimeSeries.from(input);
        Arima.FittingStrategy strategy = Arima.FittingStrategy.ML;
        ArimaCoefficients coefficients = ArimaCoefficients.builder()
                .setARCoeffs(new double[]{-0.5})
                .setMACoeffs(new double[]{-0.5})
                .setDifferences(1)
                .build();
        Arima model = Arima.model(inputTimeSeries, coefficients, strategy);
        Forecast forecast = model.forecast(forecastSize);
        TimeSeries outputTimeSeries = forecast.pointEstimates();
        double[] output = outputTimeSeries.asArray();
        // Copying the learned points first keeps the last learned timestamp in the output, which
        // the service needs for trimming.
        List<Point> prediction = new ArrayList<>(learnSet);
        // The first forecast point lies one step after the start, so the points here land at 3000,
        // 6000 and 9000.
        long currTs = predictStartTs + step;
        for (double aDouble : output) {
            Point point = new Point(currTs, aDouble);
            prediction.add(point);
            currTs += step;
        }
        return prediction;
    }
}
