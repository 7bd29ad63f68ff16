/*
 * Maps one row of the view_field table to and from the domain ViewField. Enum settings such as
 * aggregation, prediction method and date grouping are kept in string columns as their constant
 * names and turned back with valueOf. Color config, local time range and condition field ids are
 * kept as JSON text through one shared Jackson mapper. The three fill-gap columns are rebuilt into
 * a FillGapSettings on read. from builds a row from a ViewField plus caller-supplied definition
 * text and view config id, toData builds a ViewField from a row, and JSON failures in either
 * direction surface as TrendzInternalException.
 */
package org.evriren.trendz.dao.view;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.PredictionType;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.DateAggregationUnit;
import org.evriren.trendz.domain.definition.view.config.DatePickerConfig;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.service.alarmfield.AlarmField;
import org.evriren.trendz.service.anomalyfield.AnomalyField;
import org.evriren.trendz.service.view.proto.FillGapSettings;
import org.evriren.trendz.service.view.proto.FillGapStrategy;

@Entity(name = "view_field")
@Table(name = "view_field")
@Data
public class ViewFieldDto {

    /**
     * One mapper serves every instance for both JSON parsing in toData and JSON writing in from;
     * Transient keeps JPA from treating it as a column.
     */
    @Transient
    private static final ObjectMapper mapper = new ObjectMapper();

    @Id
    private UUID id;
    private UUID entityFieldId;
    private UUID businessEntityId;
    @Column(name = "view_config_id")
    private UUID viewConfigId;
    @Column(name = "dataset_config_id")
    private UUID datasetConfigId;
    /**
     * Holds the exact FieldAggregation constant name written by from; toData passes it to valueOf,
     * so a renamed constant or hand-edited value throws IllegalArgumentException there.
     */
    private String aggregationType;
    @Column(name = "use_delta")
    private boolean useDelta;
    /**
     * Neither from nor toData touches this or datasetConfigId, so a row built by from keeps 0 and
     * null here until the caller sets them.
     */
    @Column(name = "field_order")
    private int order;
    /**
     * Set only through from from its first argument; toData does not copy it into the ViewField.
     */
    private String fieldDefinition;
    @Column(name = "field_label")
    private String label;
    private String unit;
    private boolean scaleValue;
    private boolean hidden;
    private boolean skipRender;
    private boolean missedRelationField;
    private boolean enableRuntimeFilter;
    private boolean calculatedField;
    private boolean batchCalculation;
    private String calcFunction;
    private String parsedFunction;
    private boolean stateField;
    private String stateCondition;
    @Column(name = "is_alarm_field")
    private boolean alarmField;
    @Enumerated(EnumType.STRING)
    @Column(name = "selected_alarm_field")
    private AlarmField selectedAlarmField;
    private boolean forStateCondition;
    private String parsedCondition;
    /**
     * JSON text written by from; a null id list on the entity is stored as the four-character
     * string "null". toData does not read it back.
     */
    private String conditionFieldIds;
    private boolean isJsCode;
    private boolean fillGapEnable;
    @Enumerated(EnumType.STRING)
    private DateAggregationUnit fillGapTimeUnit;
    @Enumerated(EnumType.STRING)
    private FillGapStrategy fillGapStrategy;
    private boolean isAnomalyField;
    private UUID anomalyModelId;
    @Enumerated(EnumType.STRING)
    @Column(name = "selected_anomaly_field")
    private AnomalyField selectedAnomalyField;
    private boolean predictionEnabled;
    private int predictionRangeSec;
    private String predictionMethod;
    private boolean includeHistoricalData;
    /**
     * JSON text of a DatePickerConfig, or the string "null" when from received no range.
     */
    private String localTimeRange;
    private boolean virtualDateField;
    private String dateGrouping;
    private boolean separateViewGroup;
    private boolean separateAxis;
    private String seriaType;
    private String colorConfig;

    public ViewField toData() {
        ViewField viewField = new ViewField();
        viewField.setId(id);
        viewField.setEntityFieldId(entityFieldId);
        viewField.setBusinessEntityId(businessEntityId);
        // A null column maps to a null aggregation; any other value must match a constant name
        // exactly, case included.
        viewField.setAggregationType(aggregationType != null ? FieldAggregation.valueOf(aggregationType) : null);
        viewField.setUseDelta(useDelta);
        viewField.setLabel(label);
        viewField.setUnit(unit);
        viewField.setScaleValue(scaleValue);
        viewField.setHidden(hidden);
        viewField.setSkipRender(skipRender);
        viewField.setMissedRelationField(missedRelationField);
        viewField.setEnableRuntimeFilter(enableRuntimeFilter);
        viewField.setCalculatedField(calculatedField);
        viewField.setBatchCalculation(batchCalculation);
        viewField.setCalcFunction(calcFunction);
        viewField.setParsedFunction(parsedFunction);
        viewField.setStateField(stateField);
        viewField.setStateCondition(stateCondition);
        viewField.setForStateCondition(forStateCondition);
        viewField.setParsedCondition(parsedCondition);
        viewField.setJsCode(isJsCode);
        // A FillGapSettings is built for every row, even one saved from an entity with no
        // settings: that row yields enableFillGap false with null strategy and null time unit, not
        // a null settings object.
        viewField.setFillGapSettings(FillGapSettings.builder()
                .enableFillGap(fillGapEnable)
                .fillGapStrategy(fillGapStrategy)
                .timeUnit(fillGapTimeUnit)
                .build());
        viewField.setAnomalyField(isAnomalyField);
        viewField.setAnomalyModelId(anomalyModelId);
        viewField.setSelectedAnomalyField(selectedAnomalyField);
        viewField.setAlarmField(alarmField);
        viewField.setSelectedAlarmField(selectedAlarmField);
        viewField.setPredictionEnabled(predictionEnabled);
        viewField.setPredictionRangeSec(predictionRangeSec);
        viewField.setPredictionMethod(predictionMethod != null ? PredictionType.valueOf(predictionMethod) : null);
        viewField.setIncludeHistoricalData(includeHistoricalData);
        viewField.setVirtualDateField(virtualDateField);
        viewField.setDateGrouping(dateGrouping != null ? DateAggregationType.valueOf(dateGrouping) : null);
        viewField.setSeparateViewGroup(separateViewGroup);
        viewField.setSeparateAxis(separateAxis);
        viewField.setSeriaType(seriaType);
        try {
            // Only Java null is treated as no color config; from writes this column only when the
            // entity had one, so an absent config stays a null column.
            viewField.setColorConfig(colorConfig != null ? mapper.readTree(colorConfig) : null);
            // The "null" check matters because from stores a missing range as the JSON literal
            // text "null", not as a null column; without it the round trip would depend on how
            // readValue handles that literal.
            viewField.setLocalTimeRange(localTimeRange != null && !"null".equals(localTimeRange)
                    ? mapper.readValue(localTimeRange, DatePickerConfig.class)
                    : null);
        } catch (IOException e) {
            // The message carries only the id and the color JSON, even when it was the local time
            // range that failed to parse.
            throw new TrendzInternalException("Could not deserialize View Field color config or localTime from DB: " + id + "  json: " + colorConfig, e);
        }
        return viewField;
    }

    /**
     * Copies the ViewField's settings into a new row, turning enums into their names and
     * JSON-capable values into strings. The caller supplies the definition text and the owning
     * view config id; datasetConfigId and order stay at their defaults.
     */
    public static ViewFieldDto from(String fieldDefinition, ViewField entity, UUID viewConfigId) {
        ViewFieldDto dto = new ViewFieldDto();
        dto.setId(entity.getId());
        dto.setViewConfigId(viewConfigId);
        dto.setFieldDefinition(fieldDefinition);
        dto.setEntityFieldId(entity.getEntityFieldId());
        dto.setBusinessEntityId(entity.getBusinessEntityId());
        dto.setAggregationType(entity.getAggregationType() != null ?entity.getAggregationType().name() : null);
        dto.setUseDelta(entity.isUseDelta());
        dto.setLabel(entity.getLabel());
        dto.setUnit(entity.getUnit());
        dto.setScaleValue(entity.isScaleValue());
        dto.setHidden(entity.isHidden());
        dto.setSkipRender(entity.isSkipRender());
        dto.setMissedRelationField(entity.isMissedRelationField());
        dto.setEnableRuntimeFilter(entity.isEnableRuntimeFilter());
        dto.setCalculatedField(entity.isCalculatedField());
        dto.setBatchCalculation(entity.isBatchCalculation());
        dto.setCalcFunction(entity.getCalcFunction());
        dto.setParsedFunction(entity.getParsedFunction());
        dto.setStateField(entity.isStateField());
        dto.setStateCondition(entity.getStateCondition());
        dto.setForStateCondition(entity.isForStateCondition());
        dto.setParsedCondition(entity.getParsedCondition());
        dto.setJsCode(entity.isJsCode());
        // When the entity has no fill-gap settings the three columns keep their defaults of false,
        // null and null, which toData later turns into a disabled FillGapSettings.
        if(entity.getFillGapSettings() != null) {
            dto.setFillGapEnable(entity.getFillGapSettings().isEnableFillGap());
            dto.setFillGapStrategy(entity.getFillGapSettings().getFillGapStrategy());
            dto.setFillGapTimeUnit(entity.getFillGapSettings().getTimeUnit());
        }
        dto.setAnomalyField(entity.isAnomalyField());
        dto.setAnomalyModelId(entity.getAnomalyModelId());
        dto.setSelectedAnomalyField(entity.getSelectedAnomalyField());
        dto.setAlarmField(entity.isAlarmField());
        dto.setSelectedAlarmField(entity.getSelectedAlarmField());
        dto.setPredictionEnabled(entity.isPredictionEnabled());
        dto.setPredictionRangeSec(entity.getPredictionRangeSec());
        // Without a method the column stays null, so toData gives back a null prediction method
        // rather than calling valueOf.
        if(entity.getPredictionMethod() != null) {
            dto.setPredictionMethod(entity.getPredictionMethod().name());
        }
        dto.setIncludeHistoricalData(entity.isIncludeHistoricalData());
        dto.setVirtualDateField(entity.isVirtualDateField());
        dto.setDateGrouping(entity.getDateGrouping() != null ? entity.getDateGrouping().name() : null);
        dto.setSeparateViewGroup(entity.isSeparateViewGroup());
        dto.setSeparateAxis(entity.isSeparateAxis());
        dto.setSeriaType(entity.getSeriaType());
        // The stored text is the config's toString, which toData later feeds to readTree, so it
        // has to be JSON text for the round trip to work.
        if(entity.getColorConfig() != null) {
            dto.setColorConfig(entity.getColorConfig().toString());
        }
        try {
            // Both values are serialized even when null, giving the text "null" instead of a null
            // column; toData relies on that form for the time range.
            dto.setConditionFieldIds(mapper.writeValueAsString(entity.getConditionFieldIds()));
            dto.setLocalTimeRange(mapper.writeValueAsString(entity.getLocalTimeRange()));
        } catch (JsonProcessingException e) {
            // Only JSON writing failures land here; the message embeds the entity's own string
            // form for context.
            throw new TrendzInternalException("Could not serialize View Config to DTO: " + entity, e);
        }
        return dto;
    }
}
