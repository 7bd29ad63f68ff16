/*
 * Boolean condition on a key, written with type "BOOLEAN"; EQUAL is its only operation.
 */
package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import lombok.Data;

@Data
public class BooleanFilterPredicate implements SimpleKeyFilterPredicate<Boolean> {

    private BooleanOperation operation;
    private FilterPredicateValue<Boolean> value;

    public enum BooleanOperation {
        EQUAL
    }
}
