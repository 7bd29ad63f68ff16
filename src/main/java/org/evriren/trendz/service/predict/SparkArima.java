/*
 * Forecasts a series by fitting an ARIMA model from the spark-ts library with the p, d and q
 * orders each capped at 1, using only the point values of the learn set. The result first holds
 * one fitted value for each learn point, stamped with that point's timestamp, then the forecast
 * values on a regular grid after predictStartTs.
 */
package org.evriren.trendz.service.predict;

import com.cloudera.sparkts.models.ARIMA;
import com.cloudera.sparkts.models.ARIMAModel;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.service.predict.PredictionService.Point;

@Component
public class SparkArima {

    private static final Logger log = LoggerFactory.getLogger(SparkArima.class);

    public List<Point> predict(List<Point> learnSet, long predictStartTs, long predictEndTs, long step) {
        // Integer division drops any partial step: start 0, end 1000 and step 300 give 3 future
        // values. A step of 0 throws ArithmeticException.
        int forecastSize = (int) ((predictEndTs - predictStartTs) / step);

        double[] y = new double[learnSet.size()];
        int index = 0;
        for (Point p : learnSet) {
            y[index] = p.getValue();
            index++;
        }

        Vector tsvector = Vectors.dense(y);
        ARIMAModel model = ARIMA.autoFit(tsvector, 1, 1, 1);
        // the forecast holds fitted values for the learn set followed by the future values
        Vector forecast = model.forecast(tsvector, forecastSize);
        List<Point> prediction = Lists.newArrayList();
        // Future points start one step after predictStartTs, not at it: start 1000 and step 60
        // give 1060, 1120 and so on.
        long currTs = predictStartTs + step;
        index = 0;
        for (double pred : forecast.toArray()) {
            // The first learnSet.size() values reuse the learn timestamps in order; only later
            // values get the generated timestamps.
            if (index >= learnSet.size()) {
                prediction.add(new Point(currTs, pred));
                currTs += step;
            } else {
                prediction.add(new Point(learnSet.get(index).getTs(), pred));
            }
            index++;
        }
        return prediction;
    }

}
