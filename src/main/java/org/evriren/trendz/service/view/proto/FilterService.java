/*
 * Declares the runtime-filter operations a view build uses: narrowing aggregated values, testing
 * one field value, narrowing date-grouped values, and starting background loads of filter options
 * into the shared view context.
 */
package org.evriren.trendz.service.view.proto;

import com.google.common.collect.Multimap;

import java.util.List;

import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.service.view.ViewContext;

public interface FilterService {
    List<AggregatedValue> filterAggregatedValue(List<AggregatedValue> original, ViewField viewField, ViewRequest request, ViewContext ctx);
    boolean matchFieldValue(FieldValue original, ViewField viewField, ViewRequest request);
    Multimap<DateAggregationGroup, FieldValue> filterDayGroups(Multimap<DateAggregationGroup, FieldValue> original, ViewRequest request, ViewContext ctx);
    void loadFilterOptions(ViewContext ctx, ViewRequest request);
}
