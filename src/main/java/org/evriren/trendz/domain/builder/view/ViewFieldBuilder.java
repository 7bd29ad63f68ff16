/*
 * Mutable holder describing one view field before it is processed: the business entity and field,
 * each given by id or name, plus aggregation, field type, date grouping, state condition, function
 * text and tenant.
 */
package org.evriren.trendz.domain.builder.view;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.ViewField;

/**
 * Lombok generates getters, setters, equals/hashCode over all fields, a fluent builder and both
 * constructors.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ViewFieldBuilder {

    private UUID id;
    private String label;
    private UUID businessEntityId;
    private String businessEntityName;
    private UUID businessEntityFieldId;
    private String businessEntityFieldName;
    private FieldAggregation fieldAggregation;
    private ViewFieldBuilderType viewFieldType;
    private DateAggregationType dateAggregationType;
    private String stateCondition;
    private String calculatedFunction;
    private String parsedFunction;
    private TenantId tenantId;
    private ViewField resultViewField;

}
