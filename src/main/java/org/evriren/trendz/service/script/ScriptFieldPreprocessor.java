/*
 * Turns a state or calculated field's script into a form ready to run, and checks it first. The
 * tenant-level process loads every business entity and field and builds Entity.Field keys and
 * cleaned aliases through ScriptAdditionalService. The second process then rewrites each
 * aggregation call such as sum(room.temp) into a variable and registers a hidden condition field
 * for it in the field's condition map. After that it pins the field to the single entity whose
 * telemetry it reads and, for JS code, dry-runs the script on synthetic inputs. Problems surface
 * as exceptions, and the ViewField is changed in place.
 */
package org.evriren.trendz.service.script;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldQueryType;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.exception.BadConfiguredTaskException;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.service.script.calculatedfield.MyCustomLogger;
import org.evriren.trendz.service.script.calculatedfield.ScriptCalculationService;
import org.evriren.trendz.service.script.state.State;
import org.evriren.trendz.service.script.state.StateCondition;
import org.evriren.trendz.service.script.state.StateConditionService;
import org.evriren.trendz.service.view.proto.FillGapSettings;

@Service
public class ScriptFieldPreprocessor {

    private static final Logger log = LoggerFactory.getLogger(ScriptFieldPreprocessor.class);

    @Autowired private ScriptAdditionalService scriptAdditionalService;
    @Autowired private ScriptCalculationService scriptCalculationService;
    @Autowired private StateConditionService stateConditionService;
    @Autowired private MyCustomLogger customLogger;

    /**
     * Builds all lookup maps for one tenant on every call. The other overload accepts maps that
     * were already built, so they can be shared across fields.
     */
    public void process(ViewField viewField, TenantId tenantId) {
        Pair<Map<UUID, BusinessEntity>, Map<UUID, BusinessEntityField>> topologyMaps = scriptAdditionalService.getTopologyMaps(tenantId);
        Map<UUID, BusinessEntity> businessEntityMap = topologyMaps.getLeft();
        Map<UUID, BusinessEntityField> businessEntityFieldMap = topologyMaps.getRight();

        Map<String, List<BusinessEntityField>> keyToEntityFieldsMap = scriptAdditionalService.getFieldKeys(businessEntityMap, businessEntityFieldMap);
        Map<String, String> keyToClearKeyMap = scriptAdditionalService.defineClearKeys(keyToEntityFieldsMap);
        process(viewField, businessEntityMap, businessEntityFieldMap, keyToEntityFieldsMap, keyToClearKeyMap);
    }// process(ViewField viewField, TenantId tenantId)

    /**
     * Changes viewField in place, setting its parsed condition, condition map, fill-gap settings
     * and business entity id. The maps must come from the same topology, because later steps look
     * up each condition field's entity id and field id in them.
     */
    public void process(ViewField viewField, Map<UUID, BusinessEntity> businessEntityMap, Map<UUID, BusinessEntityField> businessEntityFieldMap,
                        Map<String, List<BusinessEntityField>> fieldKeys,
                        Map<String, String> keyToClearKeyMap) {

        // Rejects UNIQ only as the field's own aggregation; uniq(...) calls inside the script are
        // still rewritten below.
        if (viewField.getAggregationType() == FieldAggregation.UNIQ)
            throw new NotImplementedException("The feature with UNIQ state field is not implemented");

        // A state field needs a state condition and a calculated field needs a calc function; a
        // field that is neither passes this check.
        boolean isEmptyScript = (viewField.isStateField() && StringUtils.isEmpty(viewField.getStateCondition()))
                || (viewField.isCalculatedField() && StringUtils.isEmpty(viewField.getCalcFunction()));
        if (isEmptyScript) {
            throw new IllegalArgumentException("There is state/calculated fields with empty script: " + viewField.getLabel());
        }

        // prepare script to calc
        viewField.setParsedCondition(viewField.isStateField()
                ? viewField.getStateCondition()
                : viewField.getCalcFunction());
        // Starting from an empty map means a re-run keeps no variables from an earlier parse.
        viewField.setConditionFieldIds(new HashMap<>());

        // Each key is tried with all eight aggregation functions, and a key the script does not
        // use adds nothing. Clear keys exist only for keys containing whitespace or hyphens, so
        // clearKey is null for every other key.
        for (Map.Entry<String, List<BusinessEntityField>> entry : fieldKeys.entrySet()) {
            String key = entry.getKey();
            String clearKey = keyToClearKeyMap.get(key);                // like dotted key, but without some dirty chars
            List<BusinessEntityField> businessEntityFieldList = entry.getValue();
            processKey( viewField, key, clearKey, businessEntityFieldList, "sum", FieldAggregation.SUM );
            processKey( viewField, key, clearKey, businessEntityFieldList, "avg", FieldAggregation.AVG );
            processKey( viewField, key, clearKey, businessEntityFieldList, "min", FieldAggregation.MIN );
            processKey( viewField, key, clearKey, businessEntityFieldList, "max", FieldAggregation.MAX );
            processKey( viewField, key, clearKey, businessEntityFieldList, "latest", FieldAggregation.LATEST );
            processKey( viewField, key, clearKey, businessEntityFieldList, "count", FieldAggregation.COUNT );
            processKey( viewField, key, clearKey, businessEntityFieldList, "none", FieldAggregation.NONE );
            processKey( viewField, key, clearKey, businessEntityFieldList, "uniq", FieldAggregation.UNIQ );
        }

        // This is set after the loop, so the condition fields created above keep the settings the
        // field had before this reset.
        viewField.setFillGapSettings(FillGapSettings.getDefaultSettings());

        // Must run after the loop, because it reads the condition map that processKey fills.
        validateConditionAndSetCurrentEntity(viewField, businessEntityMap, businessEntityFieldMap);
        // If some parts of validation was not successful the exception will be thrown

        if(viewField.isJsCode()) {
            log.debug("Field uses js code, validation is started");
            validateCompilation(viewField, businessEntityFieldMap);    // throw BadConfiguredTaskException in case of errors
        } else {
            log.debug("Field does not use js code, validation is skipped.");
        }

    }

    /**
     * Replaces every occurrence of func(key) in the parsed condition with a variable name. It also
     * records a hidden condition field under that name, carrying the entity field, the aggregation
     * and the prediction and time settings copied from viewField.
     */
    private void processKey(ViewField viewField, String key, String clearKey, List<BusinessEntityField> businessEntityFieldList,
                            String func, FieldAggregation aggregation) {
        // it's main string-pattern for search substring to be replaced with some variable
        String pattern = func + "(" + key + ")";     // like sum(bath area.opened)
        // The text is matched exactly, including the closing parenthesis, so sum(room.t) does not
        // match inside sum(room.temp). Replaced text holds no parentheses, so it cannot be matched
        // again by a later key.
        if (viewField.getParsedCondition().contains(pattern)) {
            // A key shared by several fields, such as two entities with the same name that both
            // have a field temp, cannot be tied to one field. It fails only when the script
            // actually uses that key.
            if (businessEntityFieldList.size() > 1) {
                throw new TrendzInternalException("There are some fields with the same key ["+key+"], therefore there is ambiguity that cannot be resolved.");
            }
            BusinessEntityField beField = businessEntityFieldList.iterator().next();
            ViewField conditionField = new ViewField();
            conditionField.setId(TimeStampUUIDGenerator.generateId());
            conditionField.setLabel("" + String.format("%s (condition field of \"%s\")", beField.getName(), viewField.getLabel()));
            conditionField.setBusinessEntityId(beField.getBusinessEntityId());
            conditionField.setEntityFieldId(beField.getId());
            conditionField.setAggregationType(aggregation);
            conditionField.setHidden(true);
            conditionField.setVirtualDateField(false);
            conditionField.setFillGapSettings(viewField.getFillGapSettings());
            conditionField.setLocalTimeRange(viewField.getLocalTimeRange());

            // Only non-batch calculated fields mark their condition fields as not being for a
            // state condition; batch calculated fields and state fields mark them as
            // state-condition inputs.
            if (viewField.isCalculatedField() && !viewField.isBatchCalculation() ) {
                conditionField.setForStateCondition(false);
            } else {
                conditionField.setForStateCondition(true);
            }

            // Keeping the original call text lets ScriptDebugService key debug inputs by it.
            conditionField.setStateConditionPattern(pattern);

            conditionField.setPredictionEnabled(viewField.isPredictionEnabled());
            conditionField.setPredictionRangeSec(viewField.getPredictionRangeSec());
            conditionField.setPredictionMethod(viewField.getPredictionMethod());
            conditionField.setIncludeHistoricalData(viewField.isIncludeHistoricalData());

            // variable name: aggregation prefix plus the key with dots replaced by '_'
            String varName = aggregation + "_" + (clearKey == null ? key : clearKey).replaceAll("\\.", "_");

            // Every occurrence is replaced. E.g. key bath area.opened has clear key
            // bath_area.opened, so sum(bath area.opened) becomes the aggregation's text followed
            // by _bath_area_opened.
            String parsedCondition = StringUtils.replace(viewField.getParsedCondition(), pattern, varName);
            viewField.setParsedCondition(parsedCondition);

            // The variable name serves both as the script's parameter name and as the key that
            // validateCompilation and ScriptDebugService use to supply values.
            viewField.getConditionFieldIds().put(varName, conditionField);
        }
    }

    /**
     * Non-batch calculated fields get the null UUID as their entity and skip the check. For the
     * rest, condition fields are grouped by entity, and only entities with at least one TELEMETRY
     * field count. Exactly one entity must remain, and it becomes the field's entity. E.g.
     * sum(room.temp) on telemetry together with latest(building.name) on a non-telemetry field
     * passes, with room as the entity.
     */
    private void validateConditionAndSetCurrentEntity(ViewField viewField,
                                                      Map<UUID, BusinessEntity> businessEntityMap,
                                                      Map<UUID, BusinessEntityField> businessEntityFieldMap) {
        if (viewField.isCalculatedField() && !viewField.isBatchCalculation()) {
            viewField.setBusinessEntityId(EntityId.NULL_UUID);
            return;
        }

        // Collect be-field(s) and be(s) to check the telemetry field usage
        // Map businessEntityIds : beFieldIds
        Map<UUID, List<UUID>> beToBeFieldsMap = viewField.getConditionFieldIds().values().stream()
                .collect(Collectors.groupingBy(
                        ViewField::getBusinessEntityId,
                        Collectors.mapping(
                                ViewField::getEntityFieldId,
                                Collectors.toList())
                ));

        // Select all be(s) that use telemetry at least 1 field

        List<BusinessEntity> businessEntitiesUsingTelemetryFields = beToBeFieldsMap.entrySet()
                .stream()
                // exists at least one telemetry usage
                .filter(entry ->
                        entry.getValue().stream()
                                .anyMatch(beFieldId -> businessEntityFieldMap.get(beFieldId).getQuery().getQueryType() == FieldQueryType.TELEMETRY)
                )
                .map(Map.Entry::getKey)
                .map(businessEntityMap::get)
                .collect(Collectors.toList());

        // Check how many be(s) with telemetry there are and decide - is it good or there are some problems

        if(businessEntitiesUsingTelemetryFields.size() == 0) {
            // Also reached when the script uses no aggregation calls at all, because the condition
            // map is then empty.
            throw new BadConfiguredTaskException("The condition does not contain any reference to the entities!\n Field: " + viewField.getLabel());
        }

        if (businessEntitiesUsingTelemetryFields.size() > 1) {
            throw new BadConfiguredTaskException("The condition contains references of the multiple entities, but only one is allowed! \n" +
                    " Field: " + viewField.getLabel() + ", \n" +
                    " Entities: " + Arrays.toString(businessEntitiesUsingTelemetryFields.stream().map(BusinessEntity::getName).toArray()));
        }

        BusinessEntity entityWithTelemetry = businessEntitiesUsingTelemetryFields.iterator().next();
        viewField.setBusinessEntityId(entityWithTelemetry.getId());

    }

    /**
     * Dry-runs the parsed script once on synthetic inputs, choosing state evaluation, batched
     * calculation or single-value calculation from the field's flags. Any exception from the run
     * is rethrown as BadConfiguredTaskException carrying its message. Input preparation sits
     * outside the try, so its errors pass through unwrapped.
     */
    private void validateCompilation(ViewField viewField,
                                     Map<UUID, BusinessEntityField> businessEntityFieldMap) {
        // Now trying to run script

        String fieldName = viewField.getLabel();
        String finalScript = viewField.getParsedCondition();

        Map<String, ViewField> keyToConditionFieldMap = viewField.getConditionFieldIds();

        boolean isStateField = viewField.isStateField();                // state field or calc field; selects the calculation path
        boolean isBatchedField = viewField.isBatchCalculation();        // calc field computed in batches; selects the calculation path

        // Parameter names are the same set of keys that prepareValidationInputData uses for the
        // input data.
        List<String> argNames = new ArrayList<>(keyToConditionFieldMap.keySet());

        Map<String, List<FieldValue>> inputData = prepareValidationInputData(keyToConditionFieldMap, businessEntityFieldMap);

        try {
            if (isStateField) {
                StateCondition stateCondition = StateCondition.builder()
                        .expression(finalScript)
                        .stateName(fieldName)
                        .parameterNames(argNames.toArray(new String[0]))
                        .build();
                // The widest possible time range, which covers the synthetic samples stamped 0.
                final long requestStartTs = Long.MIN_VALUE;
                final long requestEndTs = Long.MAX_VALUE;

                List<State> result = stateConditionService.getStatesByCondition(viewField, inputData,
                        requestStartTs, requestEndTs, stateCondition, true);
                log.trace("Validation proceed successfully, result: {}", result);
            } else if (isBatchedField) {
                // The range 0 to 1 contains the synthetic timestamp 0.
                final String groupBy = "minute";
                List<FieldValue> result = scriptCalculationService.processBatchedScript(viewField, fieldName, inputData, finalScript, argNames,
                        0L, 1L, groupBy);
                log.trace("Validation proceed successfully, result: {}", result);
            } else {
                // Single-value scripts take scalars, so each variable is reduced to the inner
                // value of its first sample; every list from prepareValidationInputData holds
                // exactly one sample.
                Map<String, Object> flatInputMap = inputData.entrySet().stream().collect(HashMap<String, Object>::new, (map, entry) -> {
                    var key = entry.getKey();
                    var value = entry.getValue().get(0).getInnerValue();
                    map.put(key, value);
                }, HashMap::putAll);

                final String groupBy = "minute";
                Object result = scriptCalculationService.processScript(viewField, fieldName, flatInputMap, finalScript,
                        0L, 1L, groupBy, new HashMap<>());
                log.trace("Validation proceed successfully, result: {}", result);
            }

            // clear log
            customLogger.clearLog(viewField.getScriptDebugLog());

        } catch (Exception e) {
            throw new BadConfiguredTaskException("Script validation (compilation and runtime) was failed: \n" + e.getMessage(), e);
        }

    }

    /**
     * Gives each condition variable a one-element list holding a fixed sample stamped 0, chosen by
     * the underlying field's type: a JSON-object string for STRING, false for BOOLEAN, 1.0 for
     * NUMERIC, DATE, CALCULATED and STATE, and null for BLANK. Any other type throws.
     */
    private Map<String, List<FieldValue>> prepareValidationInputData(Map<String, ViewField> keyToConditionFieldMap,
                                                                     Map<UUID, BusinessEntityField> businessEntityFieldMap) {
        // prepare input data
        Map<String, List<FieldValue>> inputData = new HashMap<>();
        List<String> argNames = new ArrayList<>(keyToConditionFieldMap.keySet());

        for (String fieldKey : argNames) {
            final ViewField viewField = keyToConditionFieldMap.get(fieldKey);
            final BusinessEntityField entityField = businessEntityFieldMap.get(viewField.getEntityFieldId());

            switch (entityField.getType()) {
                case STRING:
                    inputData.put(fieldKey, Lists.newArrayList(new FieldValue(Collections.emptySet(), entityField.getType(), "{\"_TEST_\":\"_TEST_\"}", 0L)));
                    break;
                case BOOLEAN:
                    inputData.put(fieldKey, Lists.newArrayList(new FieldValue(Collections.emptySet(), entityField.getType(), false, 0L)));
                    break;
                case NUMERIC:
                case DATE:
                case CALCULATED:
                case STATE:
                    double value = 1;
                    inputData.put(fieldKey, Lists.newArrayList(new FieldValue(Collections.emptySet(), entityField.getType(), value, 0L)));
                    break;
                case BLANK:
                    inputData.put(fieldKey, Lists.newArrayList(new FieldValue(Collections.emptySet(), entityField.getType(), null, 0L)));
                    break;
                default:
                    throw new TrendzInternalException("Unsupported field type: " + entityField.getType());
            }

        } // for (String fieldKey : argNames)
        return inputData;
    }

}
