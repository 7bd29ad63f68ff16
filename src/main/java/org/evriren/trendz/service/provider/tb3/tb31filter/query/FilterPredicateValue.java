/*
 * Wraps a predicate's comparison value. The factories fix the type parameter for each predicate
 * kind. For example, fromDouble(5) boxes the value to 5.0, giving {"defaultValue":5.0}.
 */
package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The value a predicate compares with: {"defaultValue": ...}.
 */
@Data
@AllArgsConstructor
public class FilterPredicateValue<T> {

    private T defaultValue;

    public static FilterPredicateValue<String> fromString(String value) {
        return new FilterPredicateValue<>(value);
    }

    public static FilterPredicateValue<Double> fromDouble(double value) {
        return new FilterPredicateValue<>(value);
    }

    public static FilterPredicateValue<Boolean> fromBoolean(boolean value) {
        return new FilterPredicateValue<>(value);
    }
}
