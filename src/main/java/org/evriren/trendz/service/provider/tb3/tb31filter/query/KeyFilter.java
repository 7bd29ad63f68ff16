package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import lombok.Data;

/**
 * A condition on one key of the entity; the entity passes when the predicate holds for the key's
 * value.
 */
@Data
public class KeyFilter {
    private EntityKey key;
    /**
     * Any predicate kind fits here, including COMPLEX for several conditions on one key.
     */
    private KeyFilterPredicate predicate;
}
