package org.evriren.trendz.service.predict.executors;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.IntToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.service.predict.PredictionMethodExecutor;
import org.evriren.trendz.service.predict.PredictionService.Point;

@Component
public class FFTLearnMethod implements PredictionMethodExecutor {

    private static final Logger log = LoggerFactory.getLogger(FFTLearnMethod.class);

    /**
     * Most Fourier components kept.
     */
    private static final int COMPONENTS_COUNT = 10;

    /**
     * The FFT runs over the zero-padded series at least this many times longer, so component
     * frequencies are found between the whole-period ones.
     */
    private static final int PADDING_FACTOR = 4;

    /**
     * Fourier extrapolation: the strongest frequencies of the series less its linear trend are
     * found with an FFT, then a line plus one sinusoid per frequency is fitted to the learn set by
     * least squares and continued past it. Like ARIMA, values are taken as equally spaced: learn
     * point i sits at index i, and the k-th future point at the last index plus k.
     */
    @Override
    public List<Point> predict(List<Point> learnSet, long predictStartTs, long predictEndTs, long step) {
        // Timestamps are not used for fitting; only the order of points counts.
        int size = learnSet.size();
        double[] values = learnSet.stream().mapToDouble(Point::getValue).toArray();

        SimpleRegression trend = new SimpleRegression();
        for (int i = 0; i < size; i++) {
            trend.addData(i, values[i]);
        }
        double[] residual = new double[size];
        for (int i = 0; i < size; i++) {
            // Removing the line first keeps its slope from leaking into every bin of the spectrum.
            residual[i] = values[i] - trend.predict(i);
        }

        double[] frequencies = findFrequencies(residual);
        log.debug("FFT prediction over {} points uses {} frequencies", size, frequencies.length);

        IntToDoubleFunction model;
        if (frequencies.length == 0) {
            // Too few points or no peaks: the prediction is the line alone.
            model = trend::predict;
        } else {
            // The line is fitted again together with the sinusoids, since a sinusoid is not
            // independent of a line over a finite range.
            double[][] x = new double[size][];
            for (int i = 0; i < size; i++) {
                x[i] = regressors(i, frequencies);
            }
            OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
            ols.newSampleData(values, x);
            double[] coefficients = ols.estimateRegressionParameters();
            model = index -> {
                double[] regressors = regressors(index, frequencies);
                // OLSMultipleLinearRegression adds an intercept, so coefficients[0] is it and the
                // rest follow the layout of regressors().
                double value = coefficients[0];
                for (int i = 0; i < regressors.length; i++) {
                    value += coefficients[i + 1] * regressors[i];
                }
                return value;
            };
        }

        List<Point> prediction = Lists.newArrayList();
        // The result also holds the fitted values at the learn timestamps.
        for (int i = 0; i < size; i++) {
            prediction.add(new Point(learnSet.get(i).getTs(), model.applyAsDouble(i)));
        }
        int index = size;
        // Future points start one step after predictStartTs and include predictEndTs; step must be
        // positive for the loop to end. Start 0, end 30 and step 10 give timestamps 10, 20 and 30
        // at indices size, size+1 and size+2.
        for (long currTs = predictStartTs + step; currTs <= predictEndTs; currTs += step) {
            prediction.add(new Point(currTs, model.applyAsDouble(index)));
            index++;
        }
        return prediction;
    }

    /**
     * Picks the strongest peaks of the residual's spectrum, in cycles per point. Only frequencies
     * with at least one whole period in the series are taken (slower change is left to the line),
     * and peaks closer than two whole-period steps to a stronger one are side lobes of it and are
     * skipped. Each frequency takes two parameters besides the line's two, and a short series gets
     * fewer of them so that there are at least two points per parameter.
     */
    private double[] findFrequencies(double[] residual) {
        int size = residual.length;
        // Each frequency takes two parameters besides the line's two. 20 points allow (20-4)/4 = 4
        // frequencies, which is 10 parameters at two points each, while 7 or fewer points allow
        // none.
        int maxCount = Math.min(COMPONENTS_COUNT, (size - 4) / 4);
        if (maxCount <= 0) {
            return new double[0];
        }
        // The transform needs a power-of-two length.
        int length = Integer.highestOneBit(size * PADDING_FACTOR - 1) << 1;
        double[] padded = new double[length];
        // The rest stays zero, which adds nothing to the spectrum.
        System.arraycopy(residual, 0, padded, 0, size);
        Complex[] spectrum = new FastFourierTransformer(DftNormalization.STANDARD).transform(padded, TransformType.FORWARD);

        // A real series has a mirrored spectrum, so only bins below length/2 are looked at.
        double periodStep = (double) length / size;
        // The end bound is exclusive, so k+1 stays below length/2. periodStep is at least 4, so
        // k-1 stays within the array. A zero residual has no peaks.
        List<Integer> peaks = IntStream.range((int) Math.ceil(periodStep), length / 2 - 1)
                .filter(k -> spectrum[k].abs() > 0
                        && spectrum[k].abs() >= spectrum[k - 1].abs()
                        && spectrum[k].abs() >= spectrum[k + 1].abs())
                .boxed()
                .sorted((k1, k2) -> Double.compare(spectrum[k2].abs(), spectrum[k1].abs()))
                .collect(Collectors.toList());

        // With 20 points and 128 bins, peaks must lie at least 12.8 bins apart.
        double minGap = 2 * periodStep;
        List<Integer> selected = Lists.newArrayList();
        for (int peak : peaks) {
            if (selected.size() >= maxCount) {
                break;
            }
            // Peaks are sorted strongest first, so every peak already selected is stronger than
            // this one.
            if (selected.stream().allMatch(s -> Math.abs(s - peak) >= minGap)) {
                selected.add(peak);
            }
        }
        // The search covers one bin on each side of the peak, in cycles per point.
        return selected.stream().mapToDouble(k -> refineFrequency(residual, (k - 1.0) / length, (k + 1.0) / length)).toArray();
    }

    /**
     * The FFT only gives frequencies on its grid; the peak between the neighbouring grid points is
     * found by golden-section search on the series' spectral power.
     */
    private double refineFrequency(double[] residual, double low, double high) {
        // The golden ratio, about 0.618. Each step keeps one probe and evaluates one new point.
        // Forty steps shrink the interval to about 4.4e-9 of its width.
        double ratio = (Math.sqrt(5) - 1) / 2;
        double f1 = high - ratio * (high - low);
        double f2 = low + ratio * (high - low);
        double p1 = power(residual, f1);
        double p2 = power(residual, f2);
        for (int i = 0; i < 40; i++) {
            // The peak lies in [low, f2] if f1 has more power, else in [f1, high].
            if (p1 > p2) {
                high = f2;
                f2 = f1;
                p2 = p1;
                f1 = high - ratio * (high - low);
                p1 = power(residual, f1);
            } else {
                low = f1;
                f1 = f2;
                p1 = p2;
                f2 = low + ratio * (high - low);
                p2 = power(residual, f2);
            }
        }
        return (low + high) / 2;
    }

    /**
     * Squared magnitude of the Fourier sum at any frequency, with the sign of a forward transform.
     * It runs over the unpadded series, since padding adds only zeros.
     */
    private double power(double[] residual, double frequency) {
        double re = 0;
        double im = 0;
        for (int i = 0; i < residual.length; i++) {
            double angle = 2 * Math.PI * frequency * i;
            re += residual[i] * Math.cos(angle);
            im -= residual[i] * Math.sin(angle);
        }
        return re * re + im * im;
    }

    /**
     * The index itself for the line, then a cosine and a sine per frequency.
     */
    private double[] regressors(int index, double[] frequencies) {
        // Layout: [index, cos f1, sin f1, cos f2, sin f2, ...], with 2*frequencies+1 entries.
        double[] x = new double[frequencies.length * 2 + 1];
        x[0] = index;
        for (int j = 0; j < frequencies.length; j++) {
            double angle = 2 * Math.PI * frequencies[j] * index;
            x[2 * j + 1] = Math.cos(angle);
            x[2 * j + 2] = Math.sin(angle);
        }
        return x;
    }
}
