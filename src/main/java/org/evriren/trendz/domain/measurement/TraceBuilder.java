/*
 * Turns a MeasurementReport's flat measurement list into a RequestTrace. initRequestTrace first
 * derives request-wide times from the BUILD_VIEW span and the FIELD_PROCESSING entries. The
 * remaining measurements are then split in two. Those tied to a view field, meaning they carry
 * both an aggregation and a non-empty field name, are grouped by getKey and become one FieldTrace
 * each. Everything else lands in the trace's others list. getKey is the single join point between
 * measurements, field groups and the report's per-field count maps.
 */
package org.evriren.trendz.domain.measurement;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class TraceBuilder {

    public RequestTrace buildRequestTrace(MeasurementReport measurementReport) {
        Collection<MeasurementInfo> measurements = measurementReport.getMeasurements();
        RequestTrace trace = initRequestTrace(measurements);

        // The same two excluded types apply in both streams, and the third filter here is the
        // exact negation of the one below, so each other measurement lands in exactly one place.
        trace.setOthers(measurements.stream()
                .filter(m -> !m.getType().equals(MeasuredTaskType.BUILD_VIEW))
                .filter(m -> !m.getType().equals(MeasuredTaskType.WAIT_FILTER_LOADING))
                .filter(m -> m.getMeasurementParameters().getViewFieldAggregation() == null ||
                        StringUtils.isEmpty(m.getMeasurementParameters().getViewFieldName()))
                .collect(Collectors.toList()));

        List<List<MeasurementInfo>> infoByField = measurements.stream()
                .filter(m -> !m.getType().equals(MeasuredTaskType.BUILD_VIEW))
                .filter(m -> !m.getType().equals(MeasuredTaskType.WAIT_FILTER_LOADING))
                .filter(m -> m.getMeasurementParameters().getViewFieldAggregation() != null &&
                        StringUtils.isNotEmpty(m.getMeasurementParameters().getViewFieldName()))
                .collect(Collectors.groupingBy(this::getKey)).values().stream()
                .sorted((t0, t1) -> {
                    long left = t0.stream().mapToLong(MeasurementInfo::getScheduleTs).max().orElse(0);
                    long right = t1.stream().mapToLong(MeasurementInfo::getScheduleTs).max().orElse(0);
                    return Long.compare(left, right);
                }).collect(Collectors.toList());

        // The list index becomes the processing order; get(0) is always present because groupingBy
        // never yields an empty group.
        for (int i = 0; i < infoByField.size(); i++) {
            trace.getFieldTraces().add(buildFieldTrace(i, getKey(infoByField.get(i).get(0)), infoByField.get(i), measurementReport));
        }
        return trace;
    }

    /**
     * Builds one field's trace from its grouped measurements. Most figures are plain sums of
     * executionTime per task type, so parallel tasks add up rather than overlap.
     */
    private FieldTrace buildFieldTrace(int order, String key, List<MeasurementInfo> infos, MeasurementReport measurementReport) {
        FieldTrace fieldTrace = new FieldTrace();
        fieldTrace.setFieldName(key);
        fieldTrace.setProcessingOrder(order);
        // Counts are set only when the report has an entry for this exact key; otherwise they keep
        // FieldTrace's default.
        if (measurementReport.getFieldKeyToItemsCnt().containsKey(key)) {
            fieldTrace.setItemsCnt(measurementReport.getFieldKeyToItemsCnt().get(key).get());
        }
        if (measurementReport.getFieldKeyToValuesCnt().containsKey(key)) {
            fieldTrace.setRawValuesSize(measurementReport.getFieldKeyToValuesCnt().get(key).get());
        }
        fieldTrace.setTotalTime(infos.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.FIELD_PROCESSING))
                .mapToLong(MeasurementInfo::getExecutionTime).sum());
        fieldTrace.setItemLoad(infos.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.ITEM_SERVICE_LOAD_ITEMS))
                .mapToLong(MeasurementInfo::getExecutionTime).sum());
        fieldTrace.setRelatedItemLoad(infos.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.ITEM_SERVICE_LOAD_RELATED) ||
                        m.getType().equals(MeasuredTaskType.ITEM_SERVICE_LOAD_MULTI_RELATED))
                .mapToLong(MeasurementInfo::getExecutionTime).sum());

        // Unlike the other figures, TB load is a wall-clock span. It runs from the earliest start
        // to the latest end of ITEM_LOAD_DATA_TB tasks, so loads at 10–30 and 20–50 give 40, not
        // 50. With none, both ends fall back to 0 and the result is 0.
        long itemLoadTimeMax = infos.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.ITEM_LOAD_DATA_TB))
                .mapToLong(MeasurementInfo::getRuntimeEndTs).max().orElse(0);
        long itemLoadTimeMin = infos.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.ITEM_LOAD_DATA_TB))
                .mapToLong(MeasurementInfo::getRuntimeStartTs).min().orElse(0);
        fieldTrace.setTbLoadTime(itemLoadTimeMax - itemLoadTimeMin);

        fieldTrace.setCacheLoadTime(infos.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.ITEM_LOAD_DATA_CACHE))
                .mapToLong(MeasurementInfo::getExecutionTime).sum());
        fieldTrace.setScriptLoadTime(infos.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.LOAD_DATA_BUNDLE))
                .mapToLong(MeasurementInfo::getExecutionTime).sum());
        fieldTrace.setBatchCalcTime(infos.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.BATCH_CALCULATION_FIELD_PROCESSING))
                .mapToLong(MeasurementInfo::getExecutionTime).sum());
        fieldTrace.setStateTime(infos.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.STATE_FIELD_PROCESSING))
                .mapToLong(MeasurementInfo::getExecutionTime).sum());
        fieldTrace.setPredictTime(infos.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.PREDICTION_CALCULATION))
                .mapToLong(MeasurementInfo::getExecutionTime).sum());
        fieldTrace.setAnomalyTime(infos.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.ANOMALY_FIELD_PROCESSING))
                .mapToLong(MeasurementInfo::getExecutionTime).sum());
        fieldTrace.setAggTime(infos.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.FIELD_AGGREGATION))
                .mapToLong(MeasurementInfo::getExecutionTime).sum());
        fieldTrace.setPreAggTime(infos.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.FIELD_PRE_AGGREGATION))
                .mapToLong(MeasurementInfo::getExecutionTime).sum());
        fieldTrace.setDateGroupTime(infos.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.DATE_GROUPING))
                .mapToLong(MeasurementInfo::getExecutionTime).sum());

        return fieldTrace;
    }

    /**
     * Computes the request-level totals. Init, post and total times are derived from timestamps,
     * while the remaining figures are sums or counts over all measurements.
     */
    private RequestTrace initRequestTrace(Collection<MeasurementInfo> measurements) {
        RequestTrace trace = new RequestTrace();

        // First and last here follow the collection's iteration order, not timestamps.
        MeasurementInfo buildView = measurements.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.BUILD_VIEW))
                .findFirst().orElse(null);
        MeasurementInfo firstFieldProcessing = measurements.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.FIELD_PROCESSING))
                .findFirst().orElse(null);
        // reduce keeps the last FIELD_PROCESSING element, and its key names the field treated as
        // finishing last.
        String lastFieldKey = measurements.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.FIELD_PROCESSING))
                .reduce((f, s) -> s)
                .map(this::getKey).orElse(null);
        // Matches every measurement of that field, of any type, and takes the latest end. The -1
        // fallback covers no FIELD_PROCESSING at all, since equals(null) is then false for every
        // element.
        long lastFieldProcessingMaxEndTs = measurements.stream()
                .filter(m -> getKey(m).equals(lastFieldKey))
                .mapToLong(MeasurementInfo::getRuntimeEndTs).max().orElse(-1);

        // If any anchor is missing, total, init and post stay 0.
        if (buildView != null && firstFieldProcessing != null && lastFieldProcessingMaxEndTs != -1) {
            // For example, with the view running 0–1000, the first field scheduled at 120 and the
            // last field ending at 900, init is 120, post is 100 and total is 1000.
            long initTime = firstFieldProcessing.getScheduleTs() - buildView.getRuntimeStartTs();
            long postTime = buildView.getRuntimeEndTs() - lastFieldProcessingMaxEndTs;

            trace.setTotalTime(buildView.getRuntimeEndTs() - buildView.getRuntimeStartTs());
            trace.setInitTime(initTime);
            trace.setPostTime(postTime);
        }

        // A sum of execution times, so with concurrent fields it can exceed totalTime and drive
        // getUntracked negative.
        long fieldProcessingTime = measurements.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.FIELD_PROCESSING))
                .mapToLong(MeasurementInfo::getExecutionTime).sum();
        trace.setFieldsProcessTime(fieldProcessingTime);

        long waitFilter = measurements.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.WAIT_FILTER_LOADING))
                .mapToLong(MeasurementInfo::getExecutionTime).sum();
        trace.setWaitFilterTime(waitFilter);

        long restRequest = measurements.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.TB_REST_REQUEST))
                .mapToLong(MeasurementInfo::getExecutionTime).sum();
        trace.setRestRequestTime(restRequest);

        // The time and the count both come from the same TB_REST_REQUEST entries.
        long restRequestCount = measurements.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.TB_REST_REQUEST))
                .count();
        trace.setRestRequestCount(restRequestCount);
        return trace;
    }

    /**
     * Key is field name, underscore, aggregation. Java string concatenation renders a null part as
     * "null". The same string names the FieldTrace and looks up the report's count maps.
     */
    private String getKey(MeasurementInfo info) {
        MeasurementParameters parameters = info.getMeasurementParameters();
        return parameters.getViewFieldName() + "_" + parameters.getViewFieldAggregation();
    }


}
