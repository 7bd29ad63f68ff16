/*
 * Compares a key's numeric value with value.defaultValue; it is written with type "NUMERIC".
 */
package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import lombok.Data;

@Data
public class NumericFilterPredicate implements SimpleKeyFilterPredicate<Double> {

    private NumericOperation operation;
    private FilterPredicateValue<Double> value;

    public enum NumericOperation {
        EQUAL,
        GREATER,
        LESS,
        GREATER_OR_EQUAL,
        LESS_OR_EQUAL
    }
}
