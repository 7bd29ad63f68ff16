/*
 * Keeps only segments that meet both the minimum point count and the minimum time span, and logs
 * how many were removed.
 */
package org.evriren.trendz.ml.segment;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.ml.domain.MlProperties;
import org.evriren.trendz.ml.domain.Segment;

@Component
public class SegmentFilterer {

    private static final Logger log = LoggerFactory.getLogger(SegmentFilterer.class);

    public List<Segment> filter(List<Segment> original, MlProperties.SegmentFilterProperties properties) {
        List<Segment> filtered = original.stream()
                .filter(s -> validateSize(s, properties.getMinSize()))
                .filter(s -> validateDuration(s, properties.getMinDurationMs()))
                .collect(Collectors.toList());

        log.info("Segments after filtering {}. Cleared {}", filtered.size(), original.size() - filtered.size());

        return filtered;
    }

    private boolean validateSize(Segment segment, int minSize) {
        return segment.getRecords().size() >= minSize;
    }

    /**
     * The span is maxTs minus minTs, so a single-point segment has duration 0 and survives only
     * when minDurationMs is 0 or less.
     */
    private boolean validateDuration(Segment segment, long minDuration) {
        return segment.getMaxTs() - segment.getMinTs() >= minDuration;
    }

}
