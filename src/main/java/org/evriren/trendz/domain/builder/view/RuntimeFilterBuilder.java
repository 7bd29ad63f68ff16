/*
 * Data holder for one runtime filter: the targeted entity and field by id and name, an aggregation
 * type, selected values and a condition. Lombok supplies accessors, equality, constructors and a
 * builder; the tenant is set by addFilter on a config builder.
 */
package org.evriren.trendz.domain.builder.view;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.FilterCondition;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RuntimeFilterBuilder {

    private UUID businessEntityId;

    private String businessEntityName;

    private UUID businessEntityFieldId;

    private String businessEntityFieldName;

    private FieldAggregation fieldAggregationType;

    private List<String> selection;

    private FilterCondition filterCondition;

    private TenantId tenantId;
}
