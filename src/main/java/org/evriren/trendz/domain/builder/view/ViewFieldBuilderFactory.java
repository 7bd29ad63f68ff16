/*
 * Turns builder descriptions into view fields and runtime filters for generated views.
 * processViewField makes one ViewField per ViewFieldBuilder and records it on that builder.
 * processRuntimeFilterField then searches those recorded results, so fields must be processed
 * before filters for a filter to bind to them. Names given instead of ids are turned into ids
 * through BusinessEntityService, within the builder's tenant.
 */
package org.evriren.trendz.domain.builder.view;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.service.definition.BusinessEntityService;

@Slf4j
@Service
public class ViewFieldBuilderFactory {

    @Autowired
    private BusinessEntityService businessEntityService;

    /**
     * Builds a new ViewField from the description and stores it on the builder as its result. An
     * entity or field given by id is used as is; one given by name is looked up in the builder's
     * tenant. A null label falls back to the field name.
     */
    public ViewField processViewField(ViewFieldBuilder builder) {
        ViewField viewField = new ViewField();
        // A builder without an id gets a fresh time-based UUID, so processing it twice gives two
        // different ids.
        viewField.setId(builder.getId() != null ? builder.getId() : TimeStampUUIDGenerator.generateId());
        viewField.setLabel(builder.getLabel() != null ? builder.getLabel() : builder.getBusinessEntityFieldName());
        viewField.setAggregationType(builder.getFieldAggregation());
        viewField.setBusinessEntityId(resolveEntityId(builder.getBusinessEntityId(), builder.getBusinessEntityName(),
                builder.getTenantId()));
        viewField.setEntityFieldId(resolveFieldId(builder.getBusinessEntityFieldId(), builder.getBusinessEntityFieldName(),
                builder.getBusinessEntityName(), builder.getTenantId()));

        // Only DATE_FIELD, CALCULATED_FIELD and STATE_FIELD set extra flags; ENTITY_FIELD leaves a
        // plain entity field. A null type throws NullPointerException at the switch.
        switch (builder.getViewFieldType()) {
            case DATE_FIELD:
                viewField.setVirtualDateField(true);
                viewField.setDateGrouping(builder.getDateAggregationType());
                break;
            case CALCULATED_FIELD:
                viewField.setCalculatedField(true);
                viewField.setCalcFunction(builder.getCalculatedFunction());
                viewField.setParsedFunction(builder.getParsedFunction());
                break;
            case STATE_FIELD:
                viewField.setStateField(true);
                viewField.setStateCondition(builder.getStateCondition());
                break;
            default:
                break;
        }

        // Storing the result is what lets processRuntimeFilterField bind filters to this field
        // later.
        builder.setResultViewField(viewField);
        return viewField;
    }

    /**
     * Adds a runtime filter. The filter is bound to the first processed field of the same entity
     * field among allFields; when there is none, a hidden field for it is added to hiddenFields.
     */
    public void processRuntimeFilterField(List<ViewField> hiddenFields,
                                          List<RuntimeFilterField> runtimeFilters,
                                          RuntimeFilterBuilder filterBuilder,
                                          List<ViewFieldBuilder> allFields) {
        UUID businessEntityId = resolveEntityId(filterBuilder.getBusinessEntityId(), filterBuilder.getBusinessEntityName(),
                filterBuilder.getTenantId());
        UUID entityFieldId = resolveFieldId(filterBuilder.getBusinessEntityFieldId(), filterBuilder.getBusinessEntityFieldName(),
                filterBuilder.getBusinessEntityName(), filterBuilder.getTenantId());

        // Builders not yet processed have a null result and are skipped. Matching uses the entity
        // field id only, so when two fields share an entity field, the first in allFields wins.
        Optional<ViewField> boundField = allFields.stream()
                .map(ViewFieldBuilder::getResultViewField)
                .filter(Objects::nonNull)
                .filter(f -> entityFieldId.equals(f.getEntityFieldId()))
                .findFirst();

        ViewField filterField;
        if (boundField.isPresent()) {
            filterField = boundField.get();
        } else {
            filterField = new ViewField();
            filterField.setId(TimeStampUUIDGenerator.generateId());
            filterField.setLabel(filterBuilder.getBusinessEntityFieldName());
            filterField.setAggregationType(filterBuilder.getFieldAggregationType());
            filterField.setBusinessEntityId(businessEntityId);
            filterField.setEntityFieldId(entityFieldId);
            filterField.setHidden(true);
            hiddenFields.add(filterField);
        }
        // Set on a bound visible field as well, so that field becomes filterable.
        filterField.setEnableRuntimeFilter(true);

        RuntimeFilterField runtimeFilter = new RuntimeFilterField();
        runtimeFilter.setViewFieldId(filterField.getId());
        runtimeFilter.setName(filterField.getLabel());
        runtimeFilter.setCondition(filterBuilder.getFilterCondition());
        // Options start empty. The selection is copied into a new set, so later changes to the
        // builder's list do not reach the filter, and a null selection becomes an empty set.
        runtimeFilter.setOptions(new HashSet<>());
        runtimeFilter.setSelection(filterBuilder.getSelection() != null
                ? new HashSet<>(filterBuilder.getSelection()) : new HashSet<>());
        runtimeFilters.add(runtimeFilter);
    }

    private UUID resolveEntityId(UUID id, String name, TenantId tenantId) {
        // An id wins over a name; with neither, null is returned and no lookup is made.
        if (id != null || name == null) {
            return id;
        }
        return businessEntityService.findEntityIdByName(name, tenantId);
    }

    private UUID resolveFieldId(UUID id, String fieldName, String entityName, TenantId tenantId) {
        if (id != null || fieldName == null) {
            return id;
        }
        // The entity name is passed even when the entity was given by id, and the lookup must find
        // a field because getId is called on its result directly.
        return businessEntityService.findEntityFieldByNameAndEntityName(fieldName, entityName, tenantId).getId();
    }
}
