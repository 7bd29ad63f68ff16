/*
 * Accumulates values per business entity field in two multimaps, one for strings and one for owner
 * entity ids, which callers read back through the getters that @Data generates.
 */
package org.evriren.trendz.service.definition;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;

import lombok.Data;

import org.evriren.server.common.data.id.EntityId;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;

@Data
public class DiscoveryCtx {

    /**
     * ArrayListMultimap keeps duplicates and per-key insertion order, so adding "a" twice under
     * one field makes get(field) return [a, a].
     */
    private Multimap<BusinessEntityField, String> strFieldValues = ArrayListMultimap.create();
    private Multimap<BusinessEntityField, EntityId> ownerFieldValues = ArrayListMultimap.create();

    public void addStrValue(BusinessEntityField field, String value) {
        strFieldValues.put(field, value);
    }

    public void addStrValues(BusinessEntityField field, Collection<String> values) {
        // An empty collection adds nothing and leaves no key behind.
        strFieldValues.putAll(field, values);
    }

    public void addOwnerIds(BusinessEntityField field, Collection<EntityId> ownerIds) {
        ownerFieldValues.putAll(field, ownerIds);
    }

}
