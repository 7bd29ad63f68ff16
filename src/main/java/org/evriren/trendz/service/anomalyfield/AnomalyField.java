package org.evriren.trendz.service.anomalyfield;

public enum AnomalyField {
    // After adding a new field make sure it is supported in
    // AnomalyFieldProcessor.fillGapsProcessingAnomalyData
    SCORE,
    /**
     * Values here are matched in fillGapsProcessingAnomalyData; an unmatched value throws
     * TrendzInternalException there.
     */
    SCORE_INDEX
}
