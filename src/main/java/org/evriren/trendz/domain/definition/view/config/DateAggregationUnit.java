package org.evriren.trendz.domain.definition.view.config;

import java.time.temporal.ChronoUnit;

/**
 * Calendar units for refresh periods, scheduled runs and gap filling.
 */
public enum DateAggregationUnit {
    MINUTE,
    HOUR,
    DAY,
    WEEK,
    MONTH,
    QUARTER,
    YEAR;

    /**
     * QUARTER has no ChronoUnit and falls through to the exception.
     */
    public static ChronoUnit mapAggregationUnitToChronoUnit(DateAggregationUnit unit) {
        // A null unit throws NullPointerException from the switch, not the
        // IllegalArgumentException.
        switch (unit) {
            case MINUTE:
                return ChronoUnit.MINUTES;
            case HOUR:
                return ChronoUnit.HOURS;
            case DAY:
                return ChronoUnit.DAYS;
            // WEEKS is a fixed seven days.
            case WEEK:
                return ChronoUnit.WEEKS;
            case MONTH:
                return ChronoUnit.MONTHS;
            case YEAR:
                return ChronoUnit.YEARS;
            default:
                throw new IllegalArgumentException("DateAggregationUnit is not supported: " + unit);
        }
    }
}
