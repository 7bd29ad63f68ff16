/*
 * Writes per-request timing diagnostics for a view task to the log. The public log method first
 * checks the enable flag, the task's trace and its measurement map. When trace level is on, it
 * flattens all measurements, sorts them by runtime start and prints one aligned line per
 * measurement, plus derived init and post times. It then prints the aggregated request trace and a
 * per-field breakdown at info level.
 */
package org.evriren.trendz.domain.measurement;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.evriren.trendz.domain.runtime.ViewTask;

@Component
@Slf4j
public class MeasurementLogger {

    /**
     * Bound from the measurement.enable property; when false, log does nothing at all.
     */
    @Value("${measurement.enable}")
    private boolean enabled;

    @Autowired
    private TraceBuilder traceBuilder;

    public void log(ViewTask viewTask) {
        // Returns early when measurement is disabled, when the task carries no trace, or when the
        // measurement map has no keys, so logTaskTrace never receives a null trace.
        if(!enabled || viewTask.getTrace() == null || CollectionUtils.isEmpty(viewTask.getRequestMeasurement().keySet())) {
            return;
        }

        // Flattening and sorting run only when trace logging is on, so their cost is skipped
        // otherwise. The list is ordered by runtime start timestamp, and that order decides which
        // field measurement counts as first and which as last.
        if (log.isTraceEnabled()) {
            List<MeasurementInfo> measurements = viewTask.getRequestMeasurement()
                    .values()
                    .stream()
                    .flatMap(Collection::stream)
                    .sorted(Comparator.comparing(MeasurementInfo::getRuntimeStartTs))
                    .collect(Collectors.toList());
            printDetails(measurements);
        }
        logTaskTrace(viewTask.getTrace());
    }

    /**
     * Builds one multi-line trace message: an optional initTime/postTime header followed by one
     * line per measurement, in the start-time order it was given.
     */
    private void printDetails(List<MeasurementInfo> measurements) {
        StringBuilder logBuilder = new StringBuilder();
        MeasurementInfo buildView = measurements.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.BUILD_VIEW))
                .findFirst()
                .orElse(null);
        MeasurementInfo firstFieldProcessing = measurements.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.FIELD_PROCESSING))
                .findFirst()
                .orElse(null);
        // key of the last field-processing measurement
        String lastFieldKey = measurements.stream()
                .filter(m -> m.getType().equals(MeasuredTaskType.FIELD_PROCESSING))
                .reduce((f, s) -> s)
                .map(this::getKey)
                .orElse(null);
        // Takes the latest end among all measurements that share the last field's key, since one
        // field key can have several measurements. It is -1 when there are none, which also
        // suppresses the header.
        long lastFieldProcessingMaxEndTs = measurements.stream()
                .filter(m -> getKey(m).equals(lastFieldKey))
                .mapToLong(MeasurementInfo::getRuntimeEndTs)
                .max()
                .orElse(-1);

        // Example: build view starts at 100 and ends at 900, the first field processing was
        // scheduled at 130, and the last field's measurements end at 850 and 870. This gives
        // initTime = 130 - 100 = 30 and postTime = 900 - 870 = 30.
        if (buildView != null && firstFieldProcessing != null && lastFieldProcessingMaxEndTs != -1) {
            long initTime = firstFieldProcessing.getScheduleTs() - buildView.getRuntimeStartTs();
            long postTime = buildView.getRuntimeEndTs() - lastFieldProcessingMaxEndTs;
            logBuilder.append('\n').append("initTime ").append(initTime).append('\n').append("postTime ").append(postTime);
        }

        // Each line's deltas are relative to the previous measurement in the sorted list.
        MeasurementInfo prev = null;
        for (MeasurementInfo info : measurements) {
            logBuilder.append('\n').append(toLine(info, prev));
            prev = info;
        }
        log.trace("The measurements of request: {}", logBuilder);
    }

    private String toLine(MeasurementInfo current, MeasurementInfo prev) {
        // A zero schedule timestamp, as set by the Supplier-based measurement, falls back to the
        // runtime start. For the first line prev is null, so both deltas equal the raw timestamps.
        // Example: prev scheduled at 1000 and current unscheduled but starting at 1050 gives sched
        // = 50.
        long currSchedTime = current.getScheduleTs() != 0 ? current.getScheduleTs() : current.getRuntimeStartTs();
        long prevSchedTime = 0;
        if (prev != null) {
            prevSchedTime = prev.getScheduleTs() != 0 ? prev.getScheduleTs() : prev.getRuntimeStartTs();
        }
        long schedDelta = currSchedTime - prevSchedTime;

        long currStartTime = current.getRuntimeStartTs();
        long prevStartTime = 0;
        if (prev != null){
            prevStartTime = prev.getRuntimeStartTs();
        }
        long runDelta = currStartTime - prevStartTime;
        // Columns are right-padded to fixed widths so they line up; longer values are not
        // truncated, and the width of 1 on item adds nothing beyond the trailing space.
        String line = "field = " + StringUtils.rightPad(current.getMeasurementParameters().getViewFieldName() + "_" + current.getMeasurementParameters().getViewFieldAggregation(), 15)
                + "type = " + StringUtils.rightPad(current.getType() + " ", 30)
                + "exec = " + StringUtils.rightPad((current.getRuntimeEndTs() - current.getRuntimeStartTs() + " "), 10)
                + "sched = " + StringUtils.rightPad(schedDelta + " ", 10)
                + "start = " + StringUtils.rightPad(runDelta + " ", 10)
                + "item = " + StringUtils.rightPad(current.getMeasurementParameters().getItemName() + " ", 1);
        return line;
    }

    /**
     * Prints at info level whatever the trace-level setting is: first the aggregated request
     * timings, then one block per field trace.
     */
    private void logTaskTrace(RequestTrace trace) {
        StringBuilder sb = new StringBuilder();
        // Average REST time uses integer division and reports 0 when no REST requests were
        // counted, which avoids division by zero.
        sb.append("\ntotal: ").append(trace.getTotalTime())
                .append("\n\t init: ").append(trace.getInitTime())
                .append("\n\t post: ").append(trace.getPostTime())
                .append("\n\t waitFilter: ").append(trace.getWaitFilterTime())
                .append("\n\t fields: ").append(trace.getFieldsProcessTime())
                .append("\n\t rest time: ").append(trace.getRestRequestTime())
                .append("\n\t rest count: ").append(trace.getRestRequestCount())
                .append("\n\t rest average time: ").append(trace.getRestRequestCount() == 0 ? 0 : trace.getRestRequestTime() / trace.getRestRequestCount())
                .append("\n\t untracked: ").append(trace.getUntracked());
        for (FieldTrace fieldTrace : trace.getFieldTraces()) {
            sb.append("\nfield: ").append(fieldTrace.getFieldName())
                    .append("\n\ttotal: ").append(fieldTrace.getTotalTime());
            // Zero-valued counters are left out, so each field block lists only the stages that
            // recorded something.
            appendIfNotZero(sb, fieldTrace.getItemsCnt(), "itemsCnt");
            appendIfNotZero(sb, fieldTrace.getRawValuesSize(), "valuesCnt");
            appendIfNotZero(sb, fieldTrace.getItemLoad(), "itemLoad");
            appendIfNotZero(sb, fieldTrace.getRelatedItemLoad(), "relatedItemLoad");
            appendIfNotZero(sb, fieldTrace.getTbLoadTime(), "tbLoadTime");
            appendIfNotZero(sb, fieldTrace.getCacheLoadTime(), "cacheLoadTime");
            appendIfNotZero(sb, fieldTrace.getScriptLoadTime(), "scriptLoadTime");
            appendIfNotZero(sb, fieldTrace.getBatchCalcTime(), "batchCalcTime");
            appendIfNotZero(sb, fieldTrace.getStateTime(), "stateTime");
            appendIfNotZero(sb, fieldTrace.getPredictTime(), "predictTime");
            appendIfNotZero(sb, fieldTrace.getAnomalyTime(), "anomalyTime");
            appendIfNotZero(sb, fieldTrace.getAggTime(), "aggTime");
            appendIfNotZero(sb, fieldTrace.getPreAggTime(), "preAggTime");
            appendIfNotZero(sb, fieldTrace.getDateGroupTime(), "dateGroupTime");
        }
        log.info("============== view task trace: {}", sb);
    }

    private void appendIfNotZero(StringBuilder sb, long val, String key) {
        if (val != 0) {
            sb.append("\n\t\t ").append(key).append(": ").append(val);
        }
    }

    /**
     * Same field_aggregation format as the field column in toLine; a null aggregation appears as
     * the text null.
     */
    private String getKey(MeasurementInfo info) {
        MeasurementParameters parameters = info.getMeasurementParameters();
        return parameters.getViewFieldName() + "_" + parameters.getViewFieldAggregation();
    }

}
