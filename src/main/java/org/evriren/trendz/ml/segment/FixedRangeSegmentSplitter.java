/*
 * Cuts a list of points, expected sorted by ts, into consecutive non-overlapping segments. Each
 * segment starts at the first unassigned point. It grows while points stay within windowSizeMs of
 * that start and within maxGapMs of their predecessor, so every point lands in exactly one
 * segment.
 */
package org.evriren.trendz.ml.segment;

import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.stereotype.Component;
import org.evriren.trendz.ml.domain.ComplexTsPoint;
import org.evriren.trendz.ml.domain.MlProperties;
import org.evriren.trendz.ml.domain.Segment;

@Component
public class FixedRangeSegmentSplitter implements SegmentSplitter {

    @Override
    public List<Segment> split(List<ComplexTsPoint> points, MlProperties.SegmentSplitProperties properties) {
        long windowTimeMs = properties.getWindowSizeMs();
        long maxGapMs = properties.getMaxGapMs();

        List<Segment> segments = Lists.newArrayList();

        int startIndex = 0;
        while (startIndex < points.size()) {
            ComplexTsPoint record = points.get(startIndex);
            long segmentStartTs = record.getTs();

            List<ComplexTsPoint> segmentPoints = Lists.newArrayList();
            segmentPoints.add(record);

            ComplexTsPoint prevRec = record;

            int currIndex = startIndex + 1;
            while (currIndex < points.size()) {
                record = points.get(currIndex);

                long duration = record.getTs() - segmentStartTs;
                // Both limits are inclusive. Example: windowSizeMs 10, maxGapMs 5 and ts
                // 0,3,9,12,20 give [0,3,9], then [12], because 20 is 8 past 12, then [20].
                if (duration > windowTimeMs || record.getTs() - prevRec.getTs() > maxGapMs) {
                    break;
                }

                segmentPoints.add(record);
                prevRec = record;
                currIndex++;
            }

            segments.add(buildSegment(segmentPoints));
            // Each segment holds at least its first point, so the outer loop always advances and
            // buildSegment never gets an empty list.
            startIndex += segmentPoints.size();
        }

        return segments;
    }

    private Segment buildSegment(List<ComplexTsPoint> points) {
        Segment segment = new Segment();
        segment.setRecords(Lists.newArrayList(points));
        segment.setMinTs(points.stream().mapToLong(ComplexTsPoint::getTs).min().orElse(Long.MIN_VALUE));
        segment.setMaxTs(points.stream().mapToLong(ComplexTsPoint::getTs).max().orElse(Long.MAX_VALUE));
        return segment;
    }

}
