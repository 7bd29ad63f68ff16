/*
 * Simplifies one time series into a piecewise-linear outline. Points are fed into a running
 * least-squares line. When the line's sum of squared errors exceeds a tolerance derived from the
 * series' spread, the previous point, the last one that still fit, is kept as a breakpoint, and a
 * new line starts at the current point. The output holds the first point, the breakpoints and the
 * last point.
 */
package org.evriren.trendz.ml.segment;

import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.ml.domain.SimpleTsPoint;

@Component
public class LRReducer {

    private static final Logger log = LoggerFactory.getLogger(LRReducer.class);

    public List<SimpleTsPoint> reduceSegmentDimension(List<SimpleTsPoint> original) {
        double maxError = getMaxError(original);

        List<SimpleTsPoint> reduced = Lists.newArrayList();

        int currIndex = 0;

        // The input must be non-empty, since get(0) throws on an empty list.
        reduced.add(original.get(0));

        SimpleTsPoint record = original.get(currIndex);

        SimpleRegression sr = new SimpleRegression();
        sr.addData(record.getTs(), record.getValue());
        SimpleTsPoint prevRec = record;
        while (currIndex < original.size()) {
            record = original.get(currIndex);

            // start a new linear piece once the current fit gets too inaccurate
            sr.addData(record.getTs(), record.getValue());
            double error = sr.getSumSquaredErrors();
            if (error > maxError) {
                reduced.add(prevRec);
                sr = new SimpleRegression();
                sr.addData(record.getTs(), record.getValue());
            }

            prevRec = record;
            currIndex++;
        }

        reduced.add(prevRec);

        log.debug("Reduce from {} to {}", original.size(), reduced.size());

        return reduced;
    }

    /**
     * The tolerance is a tenth of the standard deviation of the values, which commons-math
     * bias-corrects by default. Values with deviation 5 allow an error sum of 0.5 per linear
     * piece.
     */
    private double getMaxError(List<SimpleTsPoint> original) {

        StandardDeviation standardDeviation = new StandardDeviation();
        return standardDeviation.evaluate(Doubles.toArray(original.stream().map(SimpleTsPoint::getValue).collect(Collectors.toList()))) / 10;
    }

}
