/*
 * Enumerates the four prediction type constants, including regression, ARIMA and Fourier variants.
 */
package org.evriren.trendz.domain.definition.view;

public enum PredictionType {
    LINER_REGRESSION, OLS_LINER_REGRESSION, ARIMA, FOURIER_TRANSFORMATION
}
