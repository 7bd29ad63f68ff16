/*
 * Decides the order in which a view request's fields are loaded. order first drops fields that
 * only feed a state condition through a telemetry query. It then sorts the rest with a chain of
 * comparators, where each later one only breaks ties left by the earlier ones: non-batch
 * calculated fields go last, then nearer relation-graph entities, then runtime-filtered fields,
 * aggregation kind and finally query type. Field kinds come from ViewField flags, and query types
 * also come from the context's business entity field map.
 */
package org.evriren.trendz.service.view.proto;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldQueryType;
import org.evriren.trendz.domain.definition.entity.relation.RelationGraph;
import org.evriren.trendz.domain.definition.entity.relation.RelationNode;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.service.view.ViewContext;

@Component
public class LoadFieldOrdererImpl implements LoadFieldOrderer {

    private static final Logger log = LoggerFactory.getLogger(LoadFieldOrdererImpl.class);


    @Override
    public List<ViewField> order(ViewRequest request, ViewContext context) {
        // Stream.sorted is stable on this ordered list stream, so fields that tie on every
        // comparator keep the order they had in the request.
        List<ViewField> ordered = request.getFields().stream()
                .filter(f -> !innerLoadField(f, context))
                .sorted((o1, o2) -> {
                    int compare = compareByCalculationField(context, o1, o2);
                    if (compare != 0) {
                        return compare;
                    }
                    compare = compareByRootDistance(context.getRelationGraph(), o1, o2);
                    if (compare != 0) {
                        return compare;
                    }
                    compare = filteredFieldsLoadFirst(o1, o2);
                    if (compare != 0) {
                        return compare;
                    }
                    compare = compareByAggregation(o1, o2);
                    if (compare != 0) {
                        return compare;
                    }
                    compare = compareByFieldType(context, o1, o2);
                    if (compare != 0) {
                        return compare;
                    }

                    return 0;
                })
                .collect(Collectors.toList());
        // The label list is built only when debug logging is on, so the string work is skipped
        // otherwise.
        if (log.isDebugEnabled()) {
            List<String> orderedFieldNameList = ordered.stream().map(f -> f.getLabel() + "[" + f.getAggregationType() + "]")
                    .collect(Collectors.toList());
            log.debug("Fields load order {}", orderedFieldNameList);
        }
        return ordered;
    }

    /**
     * Ascending distance: an entity at distance 1 sorts before one at distance 3. An entity absent
     * from the graph gets Integer.MAX_VALUE, so it sorts after every entity that is found.
     */
    private int compareByRootDistance(RelationGraph relationGraph, ViewField o1, ViewField o2) {
        int oneDistance = getDistanceFromRoot(relationGraph, o1.getBusinessEntityId());
        int twoDistance = getDistanceFromRoot(relationGraph, o2.getBusinessEntityId());

        log.trace("Root distance {}:{} and {}:{}", o1.getLabel(), oneDistance, o2.getLabel(), twoDistance);

        return Integer.compare(oneDistance, twoDistance);
    }

    private int filteredFieldsLoadFirst(ViewField o1, ViewField o2) {
        // The arguments are swapped so true sorts first: o1 filtered and o2 not gives
        // Boolean.compare(false, true) = -1, which puts o1 ahead.
        return Boolean.compare(o2.isEnableRuntimeFilter(), o1.isEnableRuntimeFilter());
    }

    private int compareByAggregation(ViewField o1, ViewField o2) {
        // A state field with UNIQ aggregation goes ahead of every other field, whatever the other
        // field's kind or aggregation.
        boolean firstStateUniq = o1.isStateField() && o1.getAggregationType() == FieldAggregation.UNIQ;
        boolean secondStateUniq = o2.isStateField() && o2.getAggregationType() == FieldAggregation.UNIQ;
        if (firstStateUniq != secondStateUniq) {
            return Boolean.compare(secondStateUniq, firstStateUniq);
        }
        // If either field is a missed-relation field, the aggregation order is not applied: a
        // missed-relation field goes ahead of an ordinary one, and two missed-relation fields tie.
        if (!o1.isMissedRelationField() && !o2.isMissedRelationField()) {
            // Fields are ordered by their aggregation's declaration position in FieldAggregation,
            // so an aggregation declared earlier loads first. The difference of two small indices
            // cannot overflow.
            List<FieldAggregation> aggTypes = Lists.newArrayList(FieldAggregation.values());
            int firstIndex = aggTypes.indexOf(o1.getAggregationType());
            int secondIndex = aggTypes.indexOf(o2.getAggregationType());
            return firstIndex - secondIndex;
        } else {
            return Boolean.compare(o2.isMissedRelationField(), o1.isMissedRelationField());
        }
    }

    private int compareByFieldType(ViewContext context, ViewField o1, ViewField o2) {
        // Missed-relation fields tie here, which leaves their order to the earlier comparators and
        // the stable sort.
        if (!o1.isMissedRelationField() && !o2.isMissedRelationField()) {
            FieldQueryType firstType = getQueryType(context, o1);
            FieldQueryType secType = getQueryType(context, o2);

            List<FieldQueryType> fieldQueryTypes = Lists.newArrayList(FieldQueryType.values());
            if (o1.isEnableRuntimeFilter() && !FieldQueryType.TELEMETRY.equals(firstType)) {
                int compare = filteredFieldsLoadFirst(o1, o2);
                if (compare != 0) {
                    return compare;
                }
            } else if (o2.isEnableRuntimeFilter() && !FieldQueryType.TELEMETRY.equals(secType)) {
                int compare = filteredFieldsLoadFirst(o1, o2);
                if (compare != 0) {
                    return compare;
                }
            }
            // Otherwise the position of each query type in FieldQueryType's declaration order
            // decides, and earlier types load first.
            return fieldQueryTypes.indexOf(firstType) - fieldQueryTypes.indexOf(secType);

        } else {
            return 0;
        }
    }

    private int compareByCalculationField(ViewContext context, ViewField o1, ViewField o2) {
        // Only calculated fields that are not batch calculated are flagged. Boolean.compare puts
        // false before true, so these fields load after every other field, including
        // batch-calculated ones.
        boolean firstCalculated = o1.isCalculatedField() && !o1.isBatchCalculation();
        boolean secondCalculated = o2.isCalculatedField() && !o2.isBatchCalculation();
        return Boolean.compare(firstCalculated, secondCalculated);
    }

    private int getDistanceFromRoot(RelationGraph relationGraph, UUID entity) {
        RelationNode node = relationGraph.getNodeById(entity);
        if (node == null) {
            // entities missing from the relation graph are ordered last
            return Integer.MAX_VALUE;
        } else {
            return node.getDistance();
        }
    }

    /**
     * The checks run in this order, so a field that is both an anomaly and a state field counts as
     * TELEMETRY. Anomaly and alarm fields both map to TELEMETRY, and only ordinary fields consult
     * the entity field's own query.
     */
    private FieldQueryType getQueryType(ViewContext ctx, ViewField viewField) {
        if (viewField.isAnomalyField()) {
            return FieldQueryType.TELEMETRY;
        } else if (viewField.isStateField()) {
            return FieldQueryType.STATE;
        } else if (viewField.isCalculatedField() && viewField.isBatchCalculation()) {
            return FieldQueryType.BATCH_CALCULATED;
        } else if (viewField.isCalculatedField()) {
            return FieldQueryType.CALCULATED;
        } else if (viewField.isAlarmField()) {
            return FieldQueryType.TELEMETRY;
        } else {
            return ctx.getBusinessEntityFieldMap().get(viewField.getEntityFieldId()).getQuery().getQueryType();
        }
    }

    /**
     * True only for a field used for a state condition whose entity field queries telemetry; order
     * removes such fields from the load list. A field with no entry in the map is kept.
     */
    private boolean innerLoadField(ViewField viewField, ViewContext ctx) {
        BusinessEntityField entityField = ctx.getBusinessEntityFieldMap().get(viewField.getEntityFieldId());

        boolean isForState = viewField.isForStateCondition();
        boolean isTelemetry = entityField != null && entityField.getQuery().getQueryType() == FieldQueryType.TELEMETRY;

        return isForState && isTelemetry;
    }
}
