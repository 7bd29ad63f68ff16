/*
 * Contract for forecast algorithms that turn learned points into predicted points over a time
 * window.
 */
package org.evriren.trendz.service.predict;

import java.util.List;

public interface PredictionMethodExecutor {

    List<PredictionService.Point> predict(List<PredictionService.Point> learnSet, long predictStartTs, long predictEndTs, long step);
}
