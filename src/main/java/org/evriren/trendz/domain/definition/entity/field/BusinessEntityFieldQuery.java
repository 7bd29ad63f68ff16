/*
 * Defines a field query whose only requirement is reporting its FieldQueryType.
 */
package org.evriren.trendz.domain.definition.entity.field;

public interface BusinessEntityFieldQuery {
    FieldQueryType getQueryType();
}
