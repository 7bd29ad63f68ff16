/*
 * Smooths a series with a trailing moving average of up to ten values and returns one point per
 * input timestamp. The start, end and step arguments are not read, so no points beyond the
 * learning set are produced.
 */
package org.evriren.trendz.service.predict;

import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.service.predict.PredictionService.Point;

@Component
public class MovingAverage {

    private static final Logger log = LoggerFactory.getLogger(MovingAverage.class);

    //calculates the moving average over the learnSet points

    public List<Point> predict(List<Point> learnSet, long predictStartTs, long predictEndTs, long step) {
        //TODO: move to config
        int range = 10;
        List<Point> prediction = Lists.newArrayList();

        // The window holds the latest values and sum keeps their total, so each point costs
        // constant time. The first output equals its own value and the second is the mean of two.
        // The eleventh value is added and then the first is removed, keeping ten. An empty
        // learnSet gives an empty list.
        Queue<Double> window = new LinkedList<Double>();
        double sum = 0.0;

        for (Point p : learnSet) {
            sum += p.getValue();
            window.add(p.getValue());
            if (window.size() > range) {
                sum -= window.remove();
            }
            prediction.add(new Point(p.getTs(), sum/window.size()));
        }


        return prediction;
    }


}
