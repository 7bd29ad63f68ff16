/*
 * Fits value against timestamp by ordinary least squares with a single regressor. It evaluates the
 * fitted line at each learned timestamp and at each step after the start up to the end inclusive.
 */
package org.evriren.trendz.service.predict.executors;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.service.predict.PredictionMethodExecutor;
import org.evriren.trendz.service.predict.PredictionService.Point;

@Component
public class OLSRegressionMethod implements PredictionMethodExecutor {

    private static final Logger log = LoggerFactory.getLogger(OLSRegressionMethod.class);


    @Override
    public List<Point> predict(List<Point> learnSet, long predictStartTs, long predictEndTs, long step) {

        OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();

        double[] y = new double[learnSet.size()];
        double[][] x = new double[learnSet.size()][];

        int i = 0;
        for (Point p : learnSet) {
            y[i] = p.getValue();
            // Each row holds one regressor, the timestamp in milliseconds as a double.
            x[i] = new double[]{p.getTs()};
            i++;
        }

        ols.newSampleData(y, x);
        // The regression adds an intercept by default, so coef is [intercept, slope].
        double[] coef = ols.estimateRegressionParameters();

        List<Point> prediction = Lists.newArrayList();
        for (Point point : learnSet) {
            // These fitted values include one at the last learned timestamp, which the service
            // uses to find where the forecast begins.
            prediction.add(new Point(point.getTs(), calculateEstimation(point.getTs(), coef)));
        }
        long currTs = predictStartTs + step;
        for (; currTs <= predictEndTs; currTs += step) {
            prediction.add(new Point(currTs, calculateEstimation(currTs, coef)));
        }

        return prediction;
    }

    /**
     * Evaluates coe as polynomial coefficients, coe[0] + coe[1]*x + ... . With coef [2, 0.5] and x
     * 10 this gives 2 + 5 = 7.
     */
    private double calculateEstimation(double x, double[] coe) {
        double result = 0d;
        for (int i = 0; i < coe.length; i++) {
            result += coe[i] * (Math.pow(x, i));
        }
        return result;
    }
}
