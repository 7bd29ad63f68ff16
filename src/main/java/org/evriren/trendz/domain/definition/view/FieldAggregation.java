/*
 * Enumerates the ten aggregation choices for a view field; the enum has no fields or methods of
 * its own.
 */
package org.evriren.trendz.domain.definition.view;

public enum FieldAggregation {

    NONE,
    UNIQ,
    LATEST,
    SUM,
    MIN,
    MAX,
    AVG,
    COUNT,
    DURATION,
    DURATION_PERCENT
}
