/*
 * Collects the measurements of one request together with item and value counters keyed by field.
 * The concurrent queue and maps accept additions from several threads without external locking.
 */
package org.evriren.trendz.domain.measurement;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;

@Data
public class MeasurementReport {
    private Collection<MeasurementInfo> measurements = new ConcurrentLinkedQueue<>();
    private Map<String, AtomicLong> fieldKeyToItemsCnt = new ConcurrentHashMap<>();
    private Map<String, AtomicLong> fieldKeyToValuesCnt = new ConcurrentHashMap<>();
}
