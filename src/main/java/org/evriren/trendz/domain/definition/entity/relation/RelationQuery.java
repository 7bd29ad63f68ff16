/*
 * Describes a relation query exposing a distance and a revert method returning another
 * RelationQuery.
 */
package org.evriren.trendz.domain.definition.entity.relation;

public interface RelationQuery {
    public int getDistance();
    public RelationQuery revert();
}
