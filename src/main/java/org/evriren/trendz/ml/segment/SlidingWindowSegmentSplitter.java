/*
 * Cuts a list of points, sorted by ts, into segments that may overlap, using a window that slides
 * forward. A gap larger than maxGapMs closes the window and restarts it after the gap. A point
 * that would stretch the window past windowSizeMs closes it, then the start moves forward by at
 * least one sliding step, and the kept tail is shared with the next segment.
 */
package org.evriren.trendz.ml.segment;

import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.ml.domain.ComplexTsPoint;
import org.evriren.trendz.ml.domain.MlProperties;
import org.evriren.trendz.ml.domain.Segment;

@Component
public class SlidingWindowSegmentSplitter implements SegmentSplitter {

    private static final Logger log = LoggerFactory.getLogger(SlidingWindowSegmentSplitter.class);

    @Override
    public List<Segment> split(List<ComplexTsPoint> points, MlProperties.SegmentSplitProperties properties) {
        int slidingStepPercent = properties.getSlidingStepPercent();
        long windowTimeMs = properties.getWindowSizeMs();
        long maxGapMs = properties.getMaxGapMs();

        List<Segment> result = Lists.newArrayList();
        LinkedList<ComplexTsPoint> window = new LinkedList<>();

        // The step is a floored percentage of the window: 10000 ms at 25% gives 2500.
        long slidingStepMs = windowTimeMs * slidingStepPercent / 100;

        int currIndex = 0;
        // points must be non-empty. The window is never empty at the top of the loop, so every
        // emitted segment has at least one point.
        window.add(points.get(currIndex++));

        while (currIndex < points.size()) {
            ComplexTsPoint currRecord = points.get(currIndex);

            long possibleDuration = currRecord.getTs() - window.getFirst().getTs();
            long gap = currRecord.getTs() - window.getLast().getTs();
            // The gap test wins when both limits are crossed, so no points carry over across a
            // gap.
            if (gap > maxGapMs) {
                Segment segment = buildSegment(window);
                result.add(segment);
                window.clear();
            } else if (possibleDuration > windowTimeMs) {
                Segment segment = buildSegment(window);
                result.add(segment);

                // drop points that fall out of the window, then shift the start by one sliding step
                long slidingStartTs = window.getFirst().getTs();
                while(!window.isEmpty() && currRecord.getTs() - window.getFirst().getTs() > windowTimeMs) {
                    window.pollFirst();
                }

                // Example: window 10, step 5, ts 0,4,8 and then 12. [0,4,8] is emitted, 0 is
                // dropped as more than 10 old, and 4 is dropped as within 5 of the old start, so
                // the next window becomes [8,12].
                while (!window.isEmpty() && window.getFirst().getTs() - slidingStartTs < slidingStepMs) {
                    window.pollFirst();
                }
            }

            window.add(currRecord);
            currIndex++;
        }

        if (!window.isEmpty()) {
            result.add(buildSegment(window));
        }

        return result;
    }

    private Segment buildSegment(List<ComplexTsPoint> points) {
        Segment segment = new Segment();
        segment.setRecords(Lists.newArrayList(points));
        segment.setMinTs(points.stream().mapToLong(ComplexTsPoint::getTs).min().orElse(Long.MIN_VALUE));
        segment.setMaxTs(points.stream().mapToLong(ComplexTsPoint::getTs).max().orElse(Long.MAX_VALUE));
        return segment;
    }

}
