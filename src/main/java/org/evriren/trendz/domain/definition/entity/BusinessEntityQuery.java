/*
 * Declares an empty marker interface for entity query types.
 */
package org.evriren.trendz.domain.definition.entity;

public interface BusinessEntityQuery {
}
