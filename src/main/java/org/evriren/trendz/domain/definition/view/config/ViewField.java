package org.evriren.trendz.domain.definition.view.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.PredictionType;
import org.evriren.trendz.service.alarmfield.AlarmField;
import org.evriren.trendz.service.anomalyfield.AnomalyField;
import org.evriren.trendz.service.view.proto.FillGapSettings;
import org.evriren.trendz.tools.json.JsonUtils;

@Data
public class ViewField {
    private UUID id;
    private UUID entityFieldId;
    private UUID businessEntityId;
    private FieldAggregation aggregationType;
    private boolean useDelta;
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
    private boolean jsCode;
    /**
     * From here on, the excluded fields can change without changing equals or hashCode, so a
     * ViewField used as a hash key stays findable after they are set, and two fields differing
     * only in them compare equal.
     */
    @EqualsAndHashCode.Exclude
    private boolean forStateCondition;
    @EqualsAndHashCode.Exclude
    private String stateConditionPattern;
    @EqualsAndHashCode.Exclude
    private String parsedCondition;
    @EqualsAndHashCode.Exclude
    private Map<String, ViewField> conditionFieldIds;

    @EqualsAndHashCode.Exclude
    private boolean collectDebugDataSample;
    @EqualsAndHashCode.Exclude
    private Map<String, List<Object>> debugDataSample;

    /**
     * The copy constructor builds a new FillGapSettings from this one when it is non-null, so the
     * copy can be changed without touching the source.
     */
    private FillGapSettings fillGapSettings;

    //Anomaly and alarm fields
    private boolean anomalyField;
    private UUID anomalyModelId;
    /**
     * The copy constructor copies this reference and the selected alarm field's reference, so both
     * instances point at the same objects.
     */
    private AnomalyField selectedAnomalyField;
    private boolean alarmField;
    private AlarmField selectedAlarmField;

    //Prediction
    private boolean predictionEnabled;
    private int predictionRangeSec;
    private PredictionType predictionMethod;
    private boolean includeHistoricalData;

    /**
     * The copy constructor gives the copy its own DatePickerConfig when this is non-null, so the
     * time ranges can differ afterwards.
     */
    private DatePickerConfig localTimeRange;

    private boolean virtualDateField;
    private DateAggregationType dateGrouping;


    private boolean separateViewGroup;
    private boolean separateAxis;


    private String seriaType;
    private JsonNode colorConfig;

    // Set by the script engine while the field is a key of the row's field states, so it stays
    // out of equals and hashCode.
    @EqualsAndHashCode.Exclude
    private String scriptDebugLog;

    /**
     * Copies every field; most references are shared, while fill-gap settings, time range,
     * condition map and color config get copies of their own.
     */
    public ViewField(ViewField that) {
        this.id = that.id;
        this.entityFieldId = that.entityFieldId;
        this.businessEntityId = that.businessEntityId;
        this.aggregationType = that.aggregationType;
        this.useDelta = that.useDelta;
        this.label = that.label;
        this.unit = that.unit;
        this.scaleValue = that.scaleValue;
        this.hidden = that.hidden;
        this.skipRender = that.skipRender;
        this.missedRelationField = that.missedRelationField;
        this.enableRuntimeFilter = that.enableRuntimeFilter;
        this.calculatedField = that.calculatedField;
        this.batchCalculation = that.batchCalculation;
        this.calcFunction = that.calcFunction;
        this.parsedFunction = that.parsedFunction;
        this.stateField = that.stateField;
        this.stateCondition = that.stateCondition;
        this.jsCode = that.jsCode;
        this.fillGapSettings = that.fillGapSettings != null ? new FillGapSettings(that.fillGapSettings) : null;
        this.forStateCondition = that.forStateCondition;
        this.stateConditionPattern = that.stateConditionPattern;
        this.parsedCondition = that.parsedCondition;
        this.conditionFieldIds = that.conditionFieldIds != null ? new HashMap<>(that.conditionFieldIds) : null;
        this.collectDebugDataSample = that.collectDebugDataSample;
        this.debugDataSample = that.debugDataSample;
        this.anomalyField = that.anomalyField;
        this.anomalyModelId = that.anomalyModelId;
        this.selectedAnomalyField = that.selectedAnomalyField;
        this.alarmField = that.alarmField;
        this.selectedAlarmField = that.selectedAlarmField;
        this.predictionEnabled = that.predictionEnabled;
        this.predictionRangeSec = that.predictionRangeSec;
        this.predictionMethod = that.predictionMethod;
        this.includeHistoricalData = that.includeHistoricalData;
        this.localTimeRange = that.localTimeRange != null ? new DatePickerConfig(that.localTimeRange) : null;
        this.virtualDateField = that.virtualDateField;
        this.dateGrouping = that.dateGrouping;
        this.separateViewGroup = that.separateViewGroup;
        this.separateAxis = that.separateAxis;
        this.seriaType = that.seriaType;
        try {
            // The JSON tree is written out as a string and parsed back, which builds a separate
            // tree, so editing one instance's colorConfig leaves the other untouched.
            String jsonColorConfig = JsonUtils.getObjectMapper().writeValueAsString(that.colorConfig);
            this.colorConfig = JsonUtils.getObjectMapper().readTree(jsonColorConfig);
        } catch (JsonProcessingException e) {
            // writeValueAsString and readTree throw the checked JsonProcessingException; wrapping
            // it lets the constructor go without a throws clause, and a failure stops
            // construction.
            throw new RuntimeException(e);
        }
        // The debug log is copied as it stands; it is outside equals and hashCode, so it does not
        // affect comparing the copy with its source.
        this.scriptDebugLog = that.scriptDebugLog;
    }

    /**
     * Declaring the copy constructor removes Java's implicit no-argument constructor, so this one
     * is written out to keep creating an empty instance and filling it through the setters
     * possible.
     */
    public ViewField() {
    }
}
