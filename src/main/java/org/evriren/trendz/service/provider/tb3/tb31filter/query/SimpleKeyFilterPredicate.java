/*
 * Marks a key filter predicate that compares against one typed value.
 */
package org.evriren.trendz.service.provider.tb3.tb31filter.query;

public interface SimpleKeyFilterPredicate<T> extends KeyFilterPredicate {

    FilterPredicateValue<T> getValue();

}
