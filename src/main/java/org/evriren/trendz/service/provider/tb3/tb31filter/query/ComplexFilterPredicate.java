/*
 * Written with type "COMPLEX". OR is its only operation, and the nested predicates may themselves
 * be complex ones.
 */
package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import java.util.List;

import lombok.Data;

/**
 * Joins the nested predicates with the operation.
 */
@Data
public class ComplexFilterPredicate implements KeyFilterPredicate {

    private ComplexOperation operation;
    private List<KeyFilterPredicate> predicates;

    public enum ComplexOperation {
        OR
    }
}
