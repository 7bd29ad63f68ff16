/*
 * Turns stored anomalies of one item and one anomaly model into a reactive stream of numeric field
 * values for a view. processField loads the anomalies inside the field's requested window through
 * AnomalyDao. For a COUNT aggregation it emits a count marker per anomaly and optionally gap-fills
 * them. For any other aggregation it wraps each anomaly and hands the list to
 * fillGapsProcessingAnomalyData, which expands it into a score or score-index series. Gap filling
 * is always delegated to FillGapService, and an empty result becomes a single BLANK value.
 */
package org.evriren.trendz.service.anomalyfield;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.trendz.dao.ml.AnomalyDao;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.measurement.Measurable;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.ml.anomaly.AnomalyFilter;
import org.evriren.trendz.ml.domain.Anomaly;
import org.evriren.trendz.service.view.ViewContext;
import org.evriren.trendz.service.view.proto.FillGapService;
import org.evriren.trendz.service.view.proto.FillGapSettings;
import org.evriren.trendz.service.view.proto.FillGapStrategy;
import org.evriren.trendz.service.view.proto.ViewRequest;

import reactor.core.publisher.Flux;

@Component
public class AnomalyFieldProcessor {
    private final AnomalyDao anomalyDao;
    private final FillGapService fillGapService;

    @Autowired
    public AnomalyFieldProcessor(AnomalyDao anomalyDao,
                           FillGapService fillGapService) {
        this.anomalyDao = anomalyDao;
        this.fillGapService = fillGapService;
    }

    /**
     * The filter narrows the lookup to this item, the field's anomaly model and the start and end
     * that the request gives for this particular field.
     */
    @Measurable(context = "#ctx", type = MeasuredTaskType.ANOMALY_FIELD_PROCESSING,
            viewFieldName = "#viewField.label", viewFieldAggregation = "#viewField.aggregationType", itemName = "#item.name")
    public Flux<FieldValue> processField(Item item, ViewField viewField, ViewRequest viewRequest, ViewContext ctx) {
        AnomalyFilter filter = new AnomalyFilter();
        filter.setItemIds(Sets.newHashSet(item.getId()));
        filter.setModelIds(Sets.newHashSet(viewField.getAnomalyModelId()));
        filter.setStartTs(viewRequest.getStartTs(viewField));
        filter.setEndTs(viewRequest.getEndTs(viewField));
        return Flux.fromIterable(anomalyDao.find(filter))
                .map(anomaly -> {
                    // For COUNT each anomaly contributes the value 1 at its start, clamped into
                    // the window so that it is still counted there. For example, with window
                    // 1000–2000, an anomaly starting at 500 lands at 1000 and one starting at 2500
                    // lands at 2000.
                    if (viewField.getAggregationType() == FieldAggregation.COUNT) {
                        long ts = anomaly.getStartTs();
                        ts = Math.max(viewRequest.getStartTs(viewField), ts);
                        ts = Math.min(viewRequest.getEndTs(viewField), ts);
                        return new FieldValue(item, FieldType.NUMERIC, 1, ts);
                    } else {
                        // Here the value itself stays null and the Anomaly rides along as the
                        // inner object. fillGapsProcessingAnomalyData casts it back, so the two
                        // places must keep agreeing on what is stored there.
                        FieldValue fieldValue = new FieldValue(item, FieldType.NUMERIC, null, anomaly.getStartTs());
                        fieldValue.setAnomaly(true);
                        fieldValue.setInnerObject(anomaly);
                        return fieldValue;
                    }
                })
                .collectList()
                .map(fieldValues -> {
                    // Both branches need the whole list at once. If the final list is empty,
                    // defaultIfEmpty emits one BLANK value, so subscribers always receive at least
                    // one element.
                    if (viewField.getAggregationType() == FieldAggregation.COUNT) {
                        // COUNT markers are gap-filled only when the field carries settings with
                        // filling switched on; otherwise they pass through unchanged.
                        if (viewField.getFillGapSettings() != null && viewField.getFillGapSettings().isEnableFillGap()) {
                            return fillGapService.process(fieldValues, viewRequest.getStartTs(viewField),
                                    viewRequest.getEndTs(viewField), viewRequest.getZoneId(), viewField.getFillGapSettings());
                        } else {
                            return fieldValues;
                        }
                    } else {
                        return fillGapsProcessingAnomalyData(fieldValues, viewRequest.getZoneId(), viewField, viewRequest);
                    }
                })
                .flatMapIterable(i -> i)
                .defaultIfEmpty(new FieldValue(item, FieldType.BLANK, null));
    }

    /**
     * Expands each anomaly wrapper into points for the field's selected AnomalyField. Gap filling
     * uses a LINEAR strategy at the unit of the request's minimal date aggregation. It happens
     * only when the request has such an aggregation; with none, fillGapSettings stays null and no
     * filling is done.
     */
    private List<FieldValue> fillGapsProcessingAnomalyData(List<FieldValue> fieldValues,
                                                           ZoneId requestZoneId, ViewField viewField, ViewRequest request) {
        List<FieldValue> flattenedResult = new ArrayList<>();
        FillGapSettings fillGapSettings = null;
        if (request.getMinimalDateAggregation() != null) {
            fillGapSettings = FillGapSettings.builder()
                    .enableFillGap(true)
                    .fillGapStrategy(FillGapStrategy.LINEAR)
                    .timeUnit(DateAggregationType.mapToUnit(request.getMinimalDateAggregation()))
                    .build();
        }

        long startTs = request.getStartTs(viewField);
        long endTs = request.getEndTs(viewField);

        switch (viewField.getSelectedAnomalyField()) {
            case SCORE:
                for (FieldValue anomalyFieldValue : fieldValues) {
                    Anomaly anomaly = (Anomaly) anomalyFieldValue.getInnerObject();
                    // Filling covers only the overlap of the anomaly's span and the window. Points
                    // are kept in the half-open range [fillingStartTs, fillingEndTs). For example,
                    // window 0–100 and anomaly 40–150 give 40–100, so a point at 100 is dropped.
                    long fillingStartTs = Math.max(startTs, anomaly.getStartTs());
                    long fillingEndTs = Math.min(endTs, anomaly.getEndTs());
                    // Points are ordered by their natural ordering, and each becomes a value
                    // holding the score getS at time getT.
                    List<FieldValue> inputData = anomaly.getData().stream()
                            .filter(p -> fillingStartTs <= p.getT() && p.getT() < fillingEndTs)
                            .sorted()
                            .map(p -> new FieldValue(anomalyFieldValue.getItems(), FieldType.NUMERIC, p.getS(), p.getT()))
                            .collect(Collectors.toList());
                    // With settings present, the sorted scores are gap-filled over the same
                    // overlap range before being appended.
                    if (fillGapSettings != null) {
                        inputData = fillGapService.process(inputData, fillingStartTs, fillingEndTs,
                                requestZoneId, fillGapSettings);
                    }
                    flattenedResult.addAll(inputData);
                }
                break;
            case SCORE_INDEX:
                for (FieldValue anomalyFieldValue : fieldValues) {
                    Anomaly anomaly = (Anomaly) anomalyFieldValue.getInnerObject();
                    if (fillGapSettings != null) {
                        // The score index is one number per anomaly, so two equal points are
                        // placed at both ends of the overlap. The second sits at fillingEndTs - 1,
                        // the last instant inside the half-open range. For example, overlap 40–100
                        // gives points at 40 and 99.
                        long fillingStartTs = Math.max(startTs, anomaly.getStartTs());
                        long fillingEndTs = Math.min(endTs, anomaly.getEndTs());
                        List<FieldValue> inputData = Lists.newArrayList(
                                new FieldValue(anomalyFieldValue.getItems(), FieldType.NUMERIC, anomaly.getScoreIndex(), fillingStartTs),
                                new FieldValue(anomalyFieldValue.getItems(), FieldType.NUMERIC, anomaly.getScoreIndex(), fillingEndTs - 1)
                        );
                        inputData = new ArrayList<>(fillGapService.process(inputData,
                                fillingStartTs,
                                fillingEndTs,
                                requestZoneId, fillGapSettings));
                        flattenedResult.addAll(inputData);
                    } else {
                        // Without a date aggregation, a single point is emitted at the anomaly's
                        // own start, which is not clamped to the window.
                        flattenedResult.add(
                                new FieldValue(anomalyFieldValue.getItems(), FieldType.NUMERIC, anomaly.getScoreIndex(), anomaly.getStartTs())
                        );
                    }
                }
                break;
            default:
                // Any AnomalyField value without a case above fails the whole request here.
                throw new TrendzInternalException("Anomaly field is not supported: " + viewField.getSelectedAnomalyField());
        }
        return flattenedResult;
    }
}
