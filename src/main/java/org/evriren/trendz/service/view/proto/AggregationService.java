package org.evriren.trendz.service.view.proto;

import java.util.List;

import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.service.view.ViewContext;

import reactor.core.publisher.Mono;

/**
 * The aggregate method works asynchronously and returns a Mono. The preaggregate method returns its
 * values synchronously.
 */
public interface AggregationService {
    /**
     * Each inner list of groups produces its own result. methodId is passed through with the view
     * context for the aggregation to use.
     */
    Mono<List<AggregatedValue>> aggregate(List<List<FieldValue>> groups, ViewField valueField,
                                          DateAggregationType type, List<ViewField> dateFields, ViewRequest request,
                                          ViewContext context, long methodId) ;

    List<FieldValue> preaggregate(List<FieldValue> values, ViewField viewField, ViewRequest query, DateAggregationType dateAggregationType, List<ViewField> dateFields, BusinessEntityField entityField, ViewContext context);
}
