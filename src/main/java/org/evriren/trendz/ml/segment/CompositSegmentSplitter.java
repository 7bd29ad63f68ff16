/*
 * Entry point for segment splitting: it returns nothing for empty input and otherwise hands the
 * points to the fixed-range or sliding-window splitter chosen by the configured split type,
 * returning that splitter's segments after logging their count.
 */
package org.evriren.trendz.ml.segment;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.ml.domain.ComplexTsPoint;
import org.evriren.trendz.ml.domain.MlProperties;
import org.evriren.trendz.ml.domain.Segment;

@Component
public class CompositSegmentSplitter implements SegmentSplitter {

    private static final Logger log = LoggerFactory.getLogger(CompositSegmentSplitter.class);

    @Autowired
    private FixedRangeSegmentSplitter fixedRangeSegmentSplitter;
    @Autowired
    private SlidingWindowSegmentSplitter slidingWindowSegmentSplitter;

    @Override
    public List<Segment> split(List<ComplexTsPoint> points, MlProperties.SegmentSplitProperties properties) {
        // This returns before the type is checked, so an unsupported type goes unnoticed on empty
        // or null input. It also keeps empty lists away from the sliding-window splitter, which
        // reads the first point unconditionally.
        if (CollectionUtils.isEmpty(points)) {
            return Collections.emptyList();
        }

        SegmentSplitter splitter = getSplitter(properties);

        List<Segment> segments = splitter.split(points, properties);

        log.info("Found segments {}", segments.size());

        return segments;
    }

    /**
     * Any other type, null included, ends in TrendzInternalException.
     */
    private SegmentSplitter getSplitter(MlProperties.SegmentSplitProperties properties) {
        if (MlProperties.SegmentSplitType.FIXED_TIME.equals(properties.getType())) {
            return fixedRangeSegmentSplitter;
        } else if (MlProperties.SegmentSplitType.SLIDING_WINDOW.equals(properties.getType())) {
            return slidingWindowSegmentSplitter;
        } else {
            throw new TrendzInternalException("Segment split algorithm not supported " + properties.getType());
        }
    }

}
