/*
 * Rewrites the text conditions of state fields and batch-calculated fields in a view request into
 * expressions over generated variables, and adds the hidden fields those variables read. parse
 * first builds a tenant-wide lookup of "Entity.Field" names through getFieldKeys. For each
 * qualifying field it calls processKey per aggregation function and per key. Each call replaces
 * matching "func(Entity.Field)" text with a variable and records a helper ViewField under that
 * name. validateCondition then ties the field to the single business entity its variables use, and
 * the helpers are appended to the request.
 */
package org.evriren.trendz.service.state;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.service.definition.BusinessEntityService;
import org.evriren.trendz.service.view.proto.ViewRequest;

@Component
public class StateConditionParser {

    private static final Logger log = LoggerFactory.getLogger(StateConditionParser.class);

    @Autowired
    private BusinessEntityService businessEntityService;

    /**
     * Mutates the request in place: qualifying fields get parsedCondition, conditionFieldIds and a
     * business entity id. request.getFields() must be modifiable because helper fields are
     * appended to it at the end.
     */
    public void parse(ViewRequest request, TenantId tenantId) {
        ViewField stateField = null;
        ViewField stateFieldUniq = null;

        Map<String, BusinessEntityField> fieldKeys = getFieldKeys(tenantId);
        for (ViewField viewField : request.getFields()) {
            // Only state fields and calculated fields computed in batch are handled; every other
            // field passes through untouched.
            if (!viewField.isStateField() && !(viewField.isCalculatedField() && viewField.isBatchCalculation())) {
                continue;
            }

            // The map is replaced rather than cleared, so parsing the same request again starts
            // from fresh variables instead of adding to earlier ones.
            viewField.setConditionFieldIds(Maps.newHashMap());
            // A UNIQ field has no condition of its own here; it is only remembered so it can take
            // an entity id below.
            if (viewField.getAggregationType() != FieldAggregation.UNIQ) {
                String rawFunction = viewField.isStateField() ? viewField.getStateCondition() : viewField.getCalcFunction();
                viewField.setParsedCondition(rawFunction);
                // All nine functions are tried for every key, and each match rewrites
                // parsedCondition, so later checks run on already rewritten text. Example:
                // "avg(Meter.power) > 10" matches only the avg pattern for key "Meter.power",
                // leaving the AVG variable name followed by " > 10".
                for (Map.Entry<String, BusinessEntityField> entry : fieldKeys.entrySet()) {
                    processKey(viewField, entry.getKey(), entry.getValue(), "sum", FieldAggregation.SUM);
                    processKey(viewField, entry.getKey(), entry.getValue(), "avg", FieldAggregation.AVG);
                    processKey(viewField, entry.getKey(), entry.getValue(), "min", FieldAggregation.MIN);
                    processKey(viewField, entry.getKey(), entry.getValue(), "max", FieldAggregation.MAX);
                    processKey(viewField, entry.getKey(), entry.getValue(), "latest", FieldAggregation.LATEST);
                    processKey(viewField, entry.getKey(), entry.getValue(), "count", FieldAggregation.COUNT);
                    processKey(viewField, entry.getKey(), entry.getValue(), "delta", FieldAggregation.DELTA);
                    processKey(viewField, entry.getKey(), entry.getValue(), "none", FieldAggregation.NONE);
                    processKey(viewField, entry.getKey(), entry.getValue(), "uniq", FieldAggregation.UNIQ);
                }
                validateCondition(viewField);
                // When several non-UNIQ fields qualify, the last one processed is kept.
                stateField = viewField;
            } else {
                stateFieldUniq = viewField;
            }
        }

        // The UNIQ field inherits the business entity of that last parsed field. Without such a
        // field it keeps its own id.
        if (stateFieldUniq != null && stateField != null) {
            stateFieldUniq.setBusinessEntityId(stateField.getBusinessEntityId());
        }

        // A helper is skipped when its entity field is already among the requested fields, so the
        // same source field is not added again for the condition.
        Set<UUID> existingIds = request.getFields().stream().map(ViewField::getEntityFieldId).collect(Collectors.toSet());
        List<ViewField> newFields = request.getFields().stream()
                .filter(f -> f.isStateField() || (f.isCalculatedField() && f.isBatchCalculation()))
                .flatMap(f -> f.getConditionFieldIds().values().stream())
                .filter(f -> !existingIds.contains(f.getEntityFieldId()))
                .map(f -> {
                    existingIds.add(f.getId());
                    return f;
                })
                .collect(Collectors.toList());
        request.getFields().addAll(newFields);
    }

    /**
     * Collects the distinct entity ids of the condition's variables. A condition with no
     * recognised reference gives 0 and fails. One that mixes entities, such as "sum(A.x) >
     * max(B.y)", gives 2 and also fails.
     */
    private void validateCondition(ViewField viewField) {
        Set<UUID> affectedBusinessEntities = viewField.getConditionFieldIds().values().stream()
                .map(ViewField::getBusinessEntityId)
                .collect(Collectors.toSet());

        if (affectedBusinessEntities.size() != 1) {
            throw new IllegalArgumentException("Condition of field '" + viewField.getLabel()
                    + "' must reference fields of exactly one business entity, found " + affectedBusinessEntities.size());
        }
        viewField.setBusinessEntityId(affectedBusinessEntities.iterator().next());
    }

    /**
     * The pattern is the function name, "(", the key and ")", matched literally and
     * case-sensitively, so "SUM(A.x)" or "sum( A.x )" is not found. The variable is the
     * aggregation's text, an underscore, and the key with every dot turned into an underscore; key
     * "Meter.power" gives the suffix "Meter_power".
     */
    private void processKey(ViewField conditionField, String key, BusinessEntityField beField, String func, FieldAggregation aggregation) {
        String pattern = func + "(" + key + ")";
        if (conditionField.getParsedCondition().contains(pattern)) {
            ViewField viewField = new ViewField();
            viewField.setId(TimeStampUUIDGenerator.generateId());
            viewField.setLabel(beField.getName());
            viewField.setBusinessEntityId(beField.getBusinessEntityId());
            viewField.setEntityFieldId(beField.getId());
            viewField.setAggregationType(aggregation);
            // The helper gets a fresh time-based id, is hidden from output and is flagged as a
            // state-condition input.
            viewField.setHidden(true);
            viewField.setForStateCondition(true);
            viewField.setVirtualDateField(false);

            String varName = aggregation + "_" + key.replaceAll("\\.", "_");
            // StringUtils.replace swaps every occurrence, so a function applied twice to the same
            // field yields one variable and a single helper.
            String parsedCondition = StringUtils.replace(conditionField.getParsedCondition(), pattern, varName);
            conditionField.setParsedCondition(parsedCondition);

            // The variable name becomes the map key that later serves as the expression's
            // parameter name.
            conditionField.getConditionFieldIds().put(varName, viewField);
        }
    }

    /**
     * Indexes all of the tenant's entities and their fields by id, then keys each field as entity
     * name, a dot and field name. If two fields produce the same key, only the one HashMap
     * iteration visits last is kept.
     */
    private Map<String, BusinessEntityField> getFieldKeys(TenantId tenantId) {
        Map<UUID, BusinessEntity> businessEntityMap = new HashMap<>();
        Map<UUID, BusinessEntityField> businessEntityFieldMap = new HashMap<>();

        List<BusinessEntity> allEntities = businessEntityService.getAllEntities(tenantId);
        for (BusinessEntity entity : allEntities) {
            businessEntityMap.put(entity.getId(), entity);
            for (BusinessEntityField field : entity.getFields()) {
                businessEntityFieldMap.put(field.getId(), field);
            }
        }
        Map<String, BusinessEntityField> keys = Maps.newHashMap();
        for (BusinessEntityField beField : businessEntityFieldMap.values()) {
            BusinessEntity businessEntity = businessEntityMap.get(beField.getBusinessEntityId());
            String key = businessEntity.getName() + "." + beField.getName();
            keys.put(key, beField);
        }
        return keys;
    }
}
