/*
 * Fits a straight line of value against timestamp with simple regression. It returns fitted values
 * at each learned timestamp, then projections at each step after the start.
 */
package org.evriren.trendz.service.predict.executors;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.service.predict.PredictionMethodExecutor;
import org.evriren.trendz.service.predict.PredictionService.Point;

@Component
public class LinearRegressionMethod implements PredictionMethodExecutor {

    private static final Logger log = LoggerFactory.getLogger(LinearRegressionMethod.class);


    @Override
    public List<Point> predict(List<Point> learnSet, long predictStartTs, long predictEndTs, long step) {
        SimpleRegression sr = new SimpleRegression();
        learnSet.forEach(p -> sr.addData(p.getTs(), p.getValue()));
        List<Point> prediction = Lists.newArrayList();
        for (Point point : learnSet) {
            prediction.add(new Point(point.getTs(), sr.predict(point.getTs())));
        }
        long currTs = predictStartTs + step;
        // The end is inclusive: start 0, end 9000 and step 3000 yield 3000, 6000 and 9000.
        for (; currTs <= predictEndTs; currTs += step) {
            prediction.add(new Point(currTs, sr.predict(currTs)));
        }
        return prediction;
    }
}
