package org.evriren.trendz.service.provider;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One attribute as the platform answers it: {"lastUpdateTs": ..., "key": "...", "value": ...}.
 */
@Data
@NoArgsConstructor
public class AttributeData {
    private String key;
    /**
     * Left as Object because the JSON type of a value depends on the attribute.
     */
    private Object value;
}
