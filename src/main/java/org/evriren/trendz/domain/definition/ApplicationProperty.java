package org.evriren.trendz.domain.definition;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One stored application setting, a string value under a string key.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationProperty {
    /**
     * The key becomes the primary key of the stored row, so it must be set before saving.
     */
    private String key;
    private String value;
}
