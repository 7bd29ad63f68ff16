/*
 * Enumerates thirteen filter conditions, from ANY and ONE_OF through ordering comparisons such as
 * GREATER and BEFORE.
 */
package org.evriren.trendz.domain.definition.view.config;

public enum FilterCondition {
    ANY, ONE_OF, START_WITH, END_WITH, CONTAINS, GREATER, GREATER_EQUALS,
    LOWER_EQUALS, LOWER, BEFORE, AFTER, BEFORE_EQUALS, AFTER_EQUALS
}
