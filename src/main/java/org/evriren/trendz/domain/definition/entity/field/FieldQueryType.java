/*
 * Enumerates nine kinds of field query, from entity id through calculated.
 */
package org.evriren.trendz.domain.definition.entity.field;

public enum FieldQueryType {
    ENTITY_ID,
    ENTITY_NAME,
    ENTITY_LABEL,
    OWNER,
    ATTRIBUTE,
    STATE,
    BATCH_CALCULATED,
    TELEMETRY,
    CALCULATED
}
