package org.evriren.trendz.ml.distance;

/**
 * Dynamic time warping: the smallest total of absolute differences over all monotone alignments
 * of two series, so series that differ only by stretching or shifting in time come out close.
 */
public class DTW {

    /**
     * If either series is empty, the distance is 0.
     */
    public Result compute(double[] a, double[] b) {
        int n = a.length;
        int m = b.length;
        // Only two rows of the cost matrix are kept; prev[j] is the cost of aligning a[0..i-1]
        // with b[0..j].
        double[] prev = new double[m];
        double[] curr = new double[m];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                double cost = Math.abs(a[i] - b[j]);
                double best;
                // The first pair is always aligned, so only its own cost counts.
                if (i == 0 && j == 0) {
                    best = 0;
                } else if (i == 0) {
                    // In the first row, a[0] can only have been aligned with earlier b values.
                    best = curr[j - 1];
                } else if (j == 0) {
                    // In the first column, b[0] can only have been aligned with earlier a values.
                    best = prev[j];
                } else {
                    // Diagonal match, a advanced, or b advanced.
                    best = Math.min(prev[j - 1], Math.min(prev[j], curr[j - 1]));
                }
                curr[j] = cost + best;
            }
            // After the swap prev holds row i, so after the last row it holds the final costs. For
            // a={1,2} and b={1}, the rows are [0] then [1], giving 1.
            double[] tmp = prev;
            prev = curr;
            curr = tmp;
        }
        double distance = (n == 0 || m == 0) ? 0 : prev[m - 1];
        return new Result(distance);
    }

    public static class Result {
        private final double distance;

        public Result(double distance) {
            this.distance = distance;
        }

        public double getDistance() {
            return distance;
        }
    }
}
