/*
 * Enumerates the two relation direction constants, FROM and TO.
 */
package org.evriren.trendz.domain.definition.entity.relation;

public enum Direction {
    FROM, TO
}
