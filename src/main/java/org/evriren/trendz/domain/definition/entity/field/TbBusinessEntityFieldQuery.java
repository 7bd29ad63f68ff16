package org.evriren.trendz.domain.definition.entity.field;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reads a field from the platform: the key of an attribute or time series and, for attributes,
 * its scope, which may be null.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TbBusinessEntityFieldQuery implements BusinessEntityFieldQuery {
    /**
     * queryType decides whether key names a time series or an attribute.
     */
    private FieldQueryType queryType;
    private String key;
    private String scope;
}
