/*
 * Fits a least-squares line of value against timestamp over the learn set. It returns that line
 * evaluated at every learn timestamp, followed by points on a regular grid after predictStartTs.
 */
package org.evriren.trendz.service.predict;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.service.predict.PredictionService.Point;

@Component
public class TbSimpleRegression {

    private static final Logger log = LoggerFactory.getLogger(TbSimpleRegression.class);

    public List<Point> predict(List<Point> learnSet, long predictStartTs, long predictEndTs, long step) {
        SimpleRegression sr = new SimpleRegression();
        // SimpleRegression returns NaN from predict until it has at least two observations, so a
        // learn set with fewer points yields NaN values.
        learnSet.forEach(p -> sr.addData(p.getTs(), p.getValue()));
        List<Point> prediction = Lists.newArrayList();
        for (Point point : learnSet) {
            prediction.add(new Point(point.getTs(), sr.predict(point.getTs())));
        }
        // The end is inclusive: start 0, end 180 and step 60 give 60, 120 and 180. The step must
        // be positive for the loop to end.
        for (long currTs = predictStartTs + step; currTs <= predictEndTs; currTs += step) {
            prediction.add(new Point(currTs, sr.predict(currTs)));
        }
        return prediction;
    }

}
