/*
 * Adds a forecast to a field's series of values, or returns the series unchanged. enrichPrediction
 * sorts the values by timestamp and keeps the non-null ones as Points. The step is derived from
 * the typical gap between points, the start is the last real timestamp, and the end is the request
 * end plus the field's prediction range. The field's configured method picks one of the injected
 * executors. The forecast is trimmed to the future part, optionally prefixed with the learned
 * points, and rebuilt as FieldValues. Any failure is rethrown as IllegalStateException.
 */
package org.evriren.trendz.service.predict;

import com.google.common.collect.Lists;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.measurement.Measurable;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.service.predict.executors.ArimaMethod;
import org.evriren.trendz.service.predict.executors.FFTLearnMethod;
import org.evriren.trendz.service.predict.executors.LinearRegressionMethod;
import org.evriren.trendz.service.predict.executors.OLSRegressionMethod;
import org.evriren.trendz.service.view.ViewContext;
import org.evriren.trendz.service.view.proto.ViewRequest;

@Service
public class PredictionService {

    private static final Logger log = LoggerFactory.getLogger(PredictionService.class);

    @Autowired
    private LinearRegressionMethod linearRegressionMethod;

    @Autowired
    private OLSRegressionMethod olsRegressionMethod;

    @Autowired
    private FFTLearnMethod fftLearnMethod;

    @Autowired
    private ArimaMethod arimaMethod;


    @Measurable(context = "#ctx", type = MeasuredTaskType.PREDICTION_CALCULATION,
            viewFieldName = "#viewField.label", viewFieldAggregation = "#viewField.aggregationType")
    public List<FieldValue> enrichPrediction(ViewField viewField, List<FieldValue> original, ViewRequest viewRequest, ViewContext ctx) {
        try {
            // Fewer than two values, or a BLANK first value, gives nothing to learn from, so the
            // input is returned as is.
            if (CollectionUtils.isEmpty(original) || original.size() < 2 || original.get(0).getFieldType().equals(FieldType.BLANK))
                return original;
            // This sorts the caller's list in place. The gap percentile and the trimming in
            // predict both assume ascending timestamps.
            original.sort(Comparator.comparingLong(FieldValue::getTs));
            List<Point> learnSet = toPoints(original);
            // Every value had a null inner value, so there is nothing to fit.
            if (CollectionUtils.isEmpty(learnSet)) {
                return original;
            }
            ZoneId requestZoneId = viewRequest.getZoneId();
            // The 95th percentile rather than the mean keeps a few long gaps from stretching the
            // step; see getPercentileOfPointsIntervals for a worked case.
            long predictionStep = getPercentileOfPointsIntervals(learnSet, 95);
            long predictionStartTs = learnSet.stream()
                    .mapToLong(Point::getTs)
                    .max().orElseThrow(IllegalStateException::new);
            long predictionEndTs = getPredictionRangeEnd(viewRequest.getEndTs(viewField), viewField.getPredictionRangeSec(), requestZoneId);
            // Records where real data stops, so later steps can tell real values from predicted
            // ones.
            ctx.setMaxRealTs(predictionStartTs);
            List<Point> predict = predict(viewField, learnSet, predictionStartTs, predictionEndTs, predictionStep);
            return fromPoints(original, predict);
        } catch (Exception e) {
            throw new IllegalStateException("The prediction service processing task was failed.", e);
        }
    }

    private List<Point> predict(ViewField viewField, List<Point> learnSet, long predictStartTs, long predictEndTs, long step) {
        List<PredictionService.Point> predict = null;
        switch (viewField.getPredictionMethod()) {
            case ARIMA:
                predict = arimaMethod.predict(learnSet, predictStartTs, predictEndTs, step);
                break;
            case LINER_REGRESSION:
                predict = linearRegressionMethod.predict(learnSet, predictStartTs, predictEndTs, step);
                break;
            case OLS_LINER_REGRESSION:
                predict = olsRegressionMethod.predict(learnSet, predictStartTs, predictEndTs, step);
                break;
            case FOURIER_TRANSFORMATION:
                predict = fftLearnMethod.predict(learnSet, predictStartTs, predictEndTs, step);
                break;
            default:
                throw new IllegalStateException("Prediction method not implemented " + viewField.getPredictionMethod());
        }
        // This relies on the executor output holding a point whose timestamp equals the last
        // learned timestamp; only points after it count as forecast. Long.equals compares values,
        // where == on boxed Longs would compare references.
        if (!viewField.isIncludeHistoricalData()) {
            int futureIndex = 0;
            for (PredictionService.Point p : predict) {
                if (p.getTs().equals(learnSet.get(learnSet.size() - 1).getTs())) {
                    break;
                }
                futureIndex++;
            }
            predict = predict.subList(futureIndex + 1, predict.size());
        } else {
            int futureIndex = 0;
            for (PredictionService.Point p : predict) {
                if (p.getTs().equals(learnSet.get(learnSet.size() - 1).getTs())) {
                    break;
                }
                futureIndex++;
            }
            // Raw learned values, not the executor's fitted values, are kept for the historical
            // part.
            ArrayList<Point> combined = Lists.newArrayList(learnSet);
            combined.addAll(predict.subList(futureIndex + 1, predict.size()));
            predict = combined;
        }
        return predict;
    }

    /**
     * With timestamps 0, 1000, 2000 and 5000 the gaps are 1000, 1000 and 3000. Commons Math's
     * default estimation puts the 95th percentile past the last rank, so it returns 3000. The cast
     * drops any fraction.
     */
    private long getPercentileOfPointsIntervals(List<PredictionService.Point> points, int percent) {
        double[] deltas = new double[points.size() - 1];
        for (int i = 0; i < points.size() - 1; i++) {
            PredictionService.Point prevPoint = points.get(i);
            PredictionService.Point nextPoint = points.get(i + 1);
            deltas[i] = nextPoint.getTs() - prevPoint.getTs();
        }
        Percentile percentile = new Percentile();
        return (long) percentile.evaluate(deltas, percent);
    }

    private long getPredictionRangeEnd(long requestEndTs, long hardIntervalSeconds, ZoneId zoneId) {
        ChronoUnit predictionUnit;
        long predictionRange;
        // The largest unit that divides the range evenly is chosen. For example, 172800 is not a
        // multiple of 31536000 or 2592000 but is a multiple of 86400, giving 2 DAYS. A range of 0
        // matches YEARS with 0 units and leaves the end unchanged.
        if (hardIntervalSeconds % 31536000 == 0) {
            predictionUnit = ChronoUnit.YEARS;
            predictionRange = hardIntervalSeconds / 31536000;
        } else if (hardIntervalSeconds % 2592000 == 0) {
            predictionUnit = ChronoUnit.MONTHS;
            predictionRange = hardIntervalSeconds / 2592000;
        } else if (hardIntervalSeconds % 86400 == 0) {
            predictionUnit = ChronoUnit.DAYS;
            predictionRange = hardIntervalSeconds / 86400;
        } else if (hardIntervalSeconds % 3600 == 0) {
            predictionUnit = ChronoUnit.HOURS;
            predictionRange = hardIntervalSeconds / 3600;
        } else if (hardIntervalSeconds % 60 == 0) {
            predictionUnit = ChronoUnit.MINUTES;
            predictionRange = hardIntervalSeconds / 60;
        } else {
            // Ranges that are not whole minutes, such as 90 seconds, are rejected.
            throw new IllegalStateException("Cant convert seconds to particular time unit and range of units.");
        }
        // The range is added in the request's zone, so calendar DAYS, MONTHS and YEARS follow that
        // zone's calendar rules rather than fixed second counts.
        ZonedDateTime endTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(requestEndTs), zoneId);
        ZonedDateTime endPredictionTime = endTime.plus(predictionRange, predictionUnit);
        return endPredictionTime.toInstant().toEpochMilli();
    }

    /**
     * Every output value copies the items and field type of the earliest original value, since the
     * list was sorted before this runs.
     */
    private List<FieldValue> fromPoints(List<FieldValue> original, List<PredictionService.Point> points) {
        FieldValue ref = original.get(0);
        List<FieldValue> result = Lists.newArrayList();
        points.forEach(p ->
                result.add(new FieldValue(ref.getItems(), ref.getFieldType(),
                        p.getValue(), p.getTs()))
        );
        return result;
    }


    /**
     * The cast assumes numeric inner values; a non-number throws ClassCastException, which
     * enrichPrediction wraps.
     */
    private List<PredictionService.Point> toPoints(List<FieldValue> original) {
        return original.stream()
                .filter(v -> v.getInnerValue() != null)
                .map(v -> new PredictionService.Point(v.getTs(), ((Number) v.getInnerValue()).doubleValue()))
                .collect(Collectors.toList());
    }

    /**
     * Timestamp in epoch milliseconds and value, held as boxed types.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Point {
        private Long ts;
        private Double value;
    }


}
