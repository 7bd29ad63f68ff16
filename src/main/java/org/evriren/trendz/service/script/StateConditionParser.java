/*
 * Prepares a view request whose fields include state or calculation fields by resolving their
 * script conditions and adding the condition fields they depend on to the request. parse first
 * picks out state and calculation fields and sets aside at most one with UNIQ aggregation. It then
 * loads the tenant topology maps once and shares them with ScriptFieldPreprocessor for each
 * remaining field. The UNIQ field is not preprocessed; it takes its business entity id from the
 * first remaining field. The method changes the request in place and returns nothing.
 */
package org.evriren.trendz.service.script;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.exception.BadConfiguredTaskException;
import org.evriren.trendz.service.view.proto.ViewRequest;

@Component
public class StateConditionParser {
    private static final Logger log = LoggerFactory.getLogger(StateConditionParser.class);

    @Autowired
    private ScriptAdditionalService scriptAdditionalService;

    @Autowired
    private ScriptFieldPreprocessor scriptFieldPreprocessor;

    public void parse(ViewRequest request, TenantId tenantId) {
        // if no state field/calculation fields - do nothing
        List<ViewField> viewFields = filterStateAndCalculationFields(request.getFields());
        if(viewFields.isEmpty()) {
            return;
        }

        // Besides validating, this call removes the UNIQ field from viewFields, so the loop below
        // never preprocesses it.
        Optional<ViewField> uniqueStateField = processAndValidateUniqueAggregationState(viewFields);

        Pair<Map<UUID, BusinessEntity>, Map<UUID, BusinessEntityField>> topologyMaps =
                scriptAdditionalService.getTopologyMaps(tenantId);
        Map<UUID, BusinessEntity> businessEntityMap = topologyMaps.getLeft();
        Map<UUID, BusinessEntityField> businessEntityFieldMap = topologyMaps.getRight();

        // The key maps are built once from the topology and shared by every field processed below.
        Map<String, List<BusinessEntityField>> keyToEntityFieldsMap = scriptAdditionalService.getFieldKeys(businessEntityMap,
                businessEntityFieldMap);
        Map<String, String> keyToClearKeyMap = scriptAdditionalService.defineClearKeys(keyToEntityFieldsMap);

        for (ViewField viewField : viewFields) {
            scriptFieldPreprocessor.process(viewField, businessEntityMap, businessEntityFieldMap,
                    keyToEntityFieldsMap, keyToClearKeyMap);
        }

        // The emptiness check covers a request whose only state or calculation field is the UNIQ
        // one; after its removal nothing is left to copy an entity id from.
        if (uniqueStateField.isPresent() && !viewFields.isEmpty()) {
            ViewField stateField = viewFields.iterator().next();
            uniqueStateField.get().setBusinessEntityId(stateField.getBusinessEntityId());
        }

        //add additional fields to view request
        List<ViewField> allConditionalFields = viewFields.stream()
                .flatMap(f -> f.getConditionFieldIds().values().stream())
                .collect(Collectors.toList());
        // Only the fields left in viewFields contribute condition fields here, because the UNIQ
        // field was removed and its condition map cleared.
        request.getFields().addAll(allConditionalFields);
    }

    private List<ViewField> filterStateAndCalculationFields(Collection<ViewField> viewFields) {
        return viewFields.stream()
                .filter(viewField -> viewField.isStateField() || viewField.isCalculatedField())
                .collect(Collectors.toList());
    }

    private Optional<ViewField> processAndValidateUniqueAggregationState(Collection<ViewField> filteredViewFields) {
        // Any number of matches is possible here; the checks below allow zero or one.
        List<ViewField> uniqueStateFields = filteredViewFields.stream()
                .filter(viewField -> viewField.getAggregationType() == FieldAggregation.UNIQ).collect(Collectors.toList());
        if (uniqueStateFields.size() == 0) {
            return Optional.empty();
        }
        if (uniqueStateFields.size() > 1) {
            throw new BadConfiguredTaskException("There is only one State/Calculation field allowed with UNIQ aggregation!");
        }
        // The count includes the UNIQ field itself, so one UNIQ field plus one other gives 2 and
        // passes, while one UNIQ field plus two others gives 3 and throws.
        if(filteredViewFields.size() > 2) {
            throw new BadConfiguredTaskException("There is only one State/Calculation field allowed together " +
                    "with State/Calculation field with UNIQ aggregation!");
        }
        ViewField uniqueStateField = uniqueStateFields.iterator().next();
        // An empty condition map means the UNIQ field contributes no extra fields to the request
        // in parse.
        uniqueStateField.setConditionFieldIds(new HashMap<>());
        // This mutates the caller's list, which is the one built by
        // filterStateAndCalculationFields, and not the request's own field collection.
        filteredViewFields.remove(uniqueStateField);
        return Optional.of(uniqueStateField);
    }
}
