/*
 * Collects timing and count metrics for one view request and writes them to the debug log. Scalar
 * timestamps and durations are plain fields set through the Lombok-generated setters.
 * Per-iteration, per-field and per-entity figures live in concurrent or synchronized maps so
 * several threads can record into them. printDebug reads everything back and derives the totals
 * from submitTs, finishTs and initFinishTs, so those must be set before printing.
 */
package org.evriren.trendz.service.view.proto;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.service.view.ViewContext;

@Data
public class RequestStats {

    private static final Logger log = LoggerFactory.getLogger(RequestStats.class);

    private long submitTs;
    private long finishTs;

    private long initFinishTs;
    private long customerDictionaryLoadTime;
    private long filterOptionsWaitTime;

    private Map<BusinessEntity, Long> filterOptionsLoadTime = new ConcurrentHashMap<>();
    private AtomicInteger mainIterations = new AtomicInteger();
    /**
     * Keyed by iteration number in synchronized TreeMaps, so printDebug lists iterations in
     * ascending order. It looks up the duration by the same key and prints null where none was
     * recorded.
     */
    private Map<Integer, Integer> rowsAfterIteration = Collections.synchronizedMap(new TreeMap<>());
    private Map<Integer, Long> iterationDuration = Collections.synchronizedMap(new TreeMap<>());
    /**
     * Per-field accumulators hold AtomicLong values, so concurrent additions to one field's figure
     * can be done atomically.
     */
    private Map<ViewField, AtomicLong> totalFieldProcessingTime = new ConcurrentHashMap<>();
    private Map<ViewField, AtomicLong> fieldValueLoadAndAggregateTime = new ConcurrentHashMap<>();
    private Map<ViewField, AtomicLong> itemsLoadTime = new ConcurrentHashMap<>();
    private Map<ViewField, AtomicLong> fieldValueLoadTime = new ConcurrentHashMap<>();
    private Map<ViewField, AtomicLong> fieldQueryCount = new ConcurrentHashMap<>();
    private Map<ViewField, AtomicLong> fieldQueryTime = new ConcurrentHashMap<>();


    public void printDebug(ViewContext ctx) {

        // Total and init times are differences from submitTs; for example, submit at 1000, init
        // done at 1150 and finish at 1900 give 900 ms total and 150 ms init.
        log.debug("Total time {} ms", finishTs - submitTs);
        log.debug("Init time {} ms", initFinishTs - submitTs);
        log.debug("Customer load time {} ms", customerDictionaryLoadTime);
        log.debug("FilterOptions wait time {} ms", filterOptionsWaitTime);

        log.debug("Iterations - {} {}", mainIterations.get(), ctx.getOrderedFields().stream().map(f -> f.getLabel() + "_" + f.getAggregationType())
                .collect(Collectors.toList()));
        for (Integer iteration : rowsAfterIteration.keySet()) {
            log.debug("\t {} : rows {} duration {} ms", iteration, rowsAfterIteration.get(iteration), iterationDuration.get(iteration));
        }

        // Only fields with a total processing time are reported; figures recorded for other fields
        // in the detail maps are not printed.
        for (ViewField viewField : totalFieldProcessingTime.keySet()) {
            log.debug("ViewField details: {} {}", viewField.getLabel(), viewField.getAggregationType());
            long totalFieldTime = totalFieldProcessingTime.get(viewField).get();
            log.debug("\t totalTime {}", totalFieldTime);

            if (itemsLoadTime.containsKey(viewField)) {
                log.debug("\t items load time {} ms ", itemsLoadTime.get(viewField).get());
            }
            if (fieldValueLoadAndAggregateTime.containsKey(viewField)) {
                log.debug("\t value load and aggregate time {} ms ", fieldValueLoadAndAggregateTime.get(viewField).get());
            }

            // -1 marks that no load time was recorded, in which case the other time logged below
            // comes out as the total plus one.
            long fieldLoad = -1;
            if (fieldValueLoadTime.containsKey(viewField)) {
                fieldLoad = fieldValueLoadTime.get(viewField).get();
                log.debug("\t field value load time {} ms", fieldLoad);
            }

            if (fieldQueryCount.containsKey(viewField)) {
                long cnt = fieldQueryCount.get(viewField).get();
                long fieldQuery = fieldQueryTime.get(viewField).get();
                // The average uses integer division; for example, 250 ms over 3 queries logs 83
                // ms.
                log.debug("\t Ts queries {} duration {} ms; avg {} ms", cnt, fieldQuery, fieldQuery / cnt);
            }

            // Other time is the part of the field's total not spent loading values; for example, a
            // total of 120 and a load of 80 give 40.
            log.debug("\t Other time {}", totalFieldTime - fieldLoad);
        }

        // Per-entity filter option load times are plain Long values, printed with the entity's
        // name.
        for (BusinessEntity entity : filterOptionsLoadTime.keySet()) {
            log.debug("{} filter options - {} ms", entity.getName(), filterOptionsLoadTime.get(entity));
        }
    }
}
