/*
 * Fits a line of value against timestamp by ordinary least squares with Commons Math. It returns
 * the fitted value at each learning timestamp, followed by extrapolated points from predictStartTs
 * up to and including predictEndTs, spaced by step.
 */
package org.evriren.trendz.service.predict;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.service.predict.PredictionService.Point;

@Component
public class OLSRegression {
    private static final Logger log = LoggerFactory.getLogger(OLSRegression.class);


    public List<Point> predict(List<Point> learnSet, long predictStartTs, long predictEndTs, long step) {
        OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
        double[] y = new double[learnSet.size()];
        double[][] x = new double[learnSet.size()][];
        int i = 0;
        for (Point p : learnSet) {
            y[i] = p.getValue();
            x[i] = new double[]{p.getTs()};
            i++;
        }
        // By default the regression includes an intercept, so coef holds the intercept followed by
        // the slope. Too few learning points for the fit make the library throw.
        ols.newSampleData(y, x);
        double[] coef = ols.estimateRegressionParameters();

        List<Point> prediction = Lists.newArrayList();
        for (Point point : learnSet) {
            prediction.add(new Point(point.getTs(), calculateEstimation(point.getTs(), coef)));
        }
        //TODO: use coef.length + 1 contains constant element;
        // use 0 and 1
        for (long currTs = predictStartTs; currTs <= predictEndTs; currTs += step) {
            prediction.add(new Point(currTs, calculateEstimation(currTs, coef)));
        }
        return prediction;
    }

    // add test with manually created coe
    private double calculateEstimation(double x, double[] coe) {
        // Evaluates the sum of coe[i] times x to the power i. With coef {2, 0.5} and x = 10, this
        // gives 2 + 0.5 * 10 = 7.
        double result = 0;
        for (int i = 0; i < coe.length; i++) {
            result+=coe[i] * Math.pow(x, i);
        }
        return result;
    }

}
