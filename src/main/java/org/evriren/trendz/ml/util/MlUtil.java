/*
 * Maps a configured distance function type to the DistanceMeasure the ML code computes distances
 * with.
 */
package org.evriren.trendz.ml.util;

import org.apache.commons.math3.ml.distance.CanberraDistance;
import org.apache.commons.math3.ml.distance.ChebyshevDistance;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.apache.commons.math3.ml.distance.ManhattanDistance;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.ml.distance.DtwDistance;
import org.evriren.trendz.ml.distance.EuclidDistance;
import org.evriren.trendz.ml.domain.MlProperties;

public class MlUtil {

    /**
     * Returns a new instance on each call. DTW and Euclidean use the project's own measures, and
     * the rest come from Commons Math. A constant that is not listed reaches the default and
     * throws TrendzInternalException, while a null argument throws NullPointerException at the
     * switch.
     */
    public static DistanceMeasure getMeasure(MlProperties.DistanceFunctionType distfunc) {
        switch (distfunc) {
            case DTW:
                return new DtwDistance();
            case EUCLIDEAN:
                return new EuclidDistance();
            case MANHATTAN:
                return new ManhattanDistance();
            case CANBERRA:
                return new CanberraDistance();
            case CHEBYSHEV:
                return new ChebyshevDistance();
            default:
                throw new TrendzInternalException("Distance function not supported " + distfunc);
        }
    }

}
