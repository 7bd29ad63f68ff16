package org.evriren.trendz.domain.runtime;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The value of one view field in a report row.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataCell {
    private UUID viewFieldId;
    /**
     * Untyped; the value's type depends on the field.
     */
    private Object data;
}
