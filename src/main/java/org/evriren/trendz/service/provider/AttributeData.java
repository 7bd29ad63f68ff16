package org.evriren.trendz.service.provider;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One attribute as the platform answers it: {"lastUpdateTs": ..., "key": "...", "value": ...}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AttributeData {
    private long lastUpdateTs;
    private String key;
    private Object value;
}
