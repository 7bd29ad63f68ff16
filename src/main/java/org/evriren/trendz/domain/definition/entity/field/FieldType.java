/*
 * Enumerates seven field value types; CALCULATED and STATE also appear in FieldQueryType.
 */
package org.evriren.trendz.domain.definition.entity.field;

public enum FieldType {
    STRING,
    NUMERIC,
    DATE,
    BOOLEAN,
    CALCULATED,
    BLANK,
    STATE
}
