/*
 * Contract for cutting multi-field time points into segments, with each implementation choosing
 * the cutting rule.
 */
package org.evriren.trendz.ml.segment;

import java.util.List;

import org.evriren.trendz.ml.domain.ComplexTsPoint;
import org.evriren.trendz.ml.domain.MlProperties;
import org.evriren.trendz.ml.domain.Segment;

public interface SegmentSplitter {

    List<Segment> split(List<ComplexTsPoint> complexPoints, MlProperties.SegmentSplitProperties properties);

}
