/*
 * Holds a model's auto-discovery settings. Lombok generates the accessors, equality, builder and
 * constructors, and the boxed Boolean and Integer fields may be null.
 */
package org.evriren.trendz.ml;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.evriren.trendz.domain.definition.view.config.DateAggregationUnit;

@Data
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class AutoDiscoverySettings {

    private UUID modelId;
    private Boolean enable;
    private DateAggregationUnit unit;
    private Integer unitCount;
}
