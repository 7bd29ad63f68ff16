/*
 * Compares a key's text with value.defaultValue by one of four operations; it is written with type
 * "STRING".
 */
package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import lombok.Data;

@Data
public class StringFilterPredicate implements SimpleKeyFilterPredicate<String> {

    private StringOperation operation;
    private FilterPredicateValue<String> value;
    private boolean ignoreCase;

    public enum StringOperation {
        EQUAL,
        STARTS_WITH,
        ENDS_WITH,
        CONTAINS
    }
}
