/*
 * Applies a request's runtime filters to the values a view produces, and records the values seen
 * for each filtered field in the view context, where loadFilterOptions also writes options fetched
 * in the background. Each public filtering path first finds the runtime filter whose view field id
 * matches. It then passes the per-value decision to simpleFilterMatched, which compares the
 * value's string or numeric form with the filter's condition and parameters. filterAggregatedValue
 * chooses between per-date-group and per-value filtering by looking at the first element only.
 * Option loading runs on a four-thread pool owned by this bean, and each task is claimed once
 * through its started flag.
 */
package org.evriren.trendz.service.view.proto;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldQueryType;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.entity.field.TbBusinessEntityFieldQuery;
import org.evriren.trendz.domain.definition.view.config.FilterCondition;
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.service.provider.TbRestDataSource;
import org.evriren.trendz.service.provider.tb3.FilterOptionTask;
import org.evriren.trendz.service.view.ViewContext;

@Component
public class FilterServiceImpl implements FilterService {

    private static final Logger log = LoggerFactory.getLogger(FilterServiceImpl.class);

    /**
     * Fixed pool of four threads shared by every request; tasks beyond four wait in the pool's
     * unbounded queue.
     */
    private final ExecutorService filterOptionsFetchExecutor = Executors.newFixedThreadPool(4);

    @Autowired
    private TbRestDataSource tbRestDataSource;

    /**
     * Called by Spring when the bean is destroyed; interrupts running option fetches and discards
     * queued ones.
     */
    @PreDestroy
    public void shutdown() {
        filterOptionsFetchExecutor.shutdownNow();
    }

    /*
     * Values without a field value carry date groups and are filtered per group,
     * all others are filtered by their own field value
     */
    @Override
    public List<AggregatedValue> filterAggregatedValue(List<AggregatedValue> original, ViewField viewField, ViewRequest request, ViewContext ctx) {
        // Empty input comes back as the same list instance, not a copy.
        if (original.isEmpty()) {
            return original;
        }
        // Only the first element decides the branch, so the list must be uniform: either every
        // value carries a field value or every value carries date groups.
        if (original.iterator().next().getFieldValue() == null) {
            return filterDateGroupFields(original, viewField, request, ctx);
        } else {
            return filterSimpleFields(original, viewField, request, ctx);
        }
    }

    @Override
    public Multimap<DateAggregationGroup, FieldValue> filterDayGroups(Multimap<DateAggregationGroup, FieldValue> original, ViewRequest request, ViewContext ctx) {
        // only filters on date aggregation fields apply to day groups
        Set<UUID> dateGroupFieldIds = request.getDateAggregationFields().stream()
                .map(ViewField::getId)
                .collect(Collectors.toSet());
        // Filters whose view field is not a date aggregation field are ignored by this method.
        List<RuntimeFilterField> dayGroupFilters = request.getRuntimeFilters().stream()
                .filter(f -> dateGroupFieldIds.contains(f.getViewFieldId()))
                .collect(Collectors.toList());

        /*
        If there are no filters for day group, then original.
        The same if the day grouping is a no-op (a single group without keys).
         */
        if (dayGroupFilters.isEmpty() || (original.keySet().size() == 1 && original.keySet().iterator().next().getKeys().isEmpty())) {
            return original;
        }

        // ArrayListMultimap keeps duplicate values under a key, in the order they are read from
        // original.
        Multimap<DateAggregationGroup, FieldValue> filtered = ArrayListMultimap.create();
        for (DateAggregationGroup dayGroup : original.keySet()) {
//            Iterate over filters and apply them
            boolean isMatched = true;
            // A group passes only if every filter on a field it contains matches (logical AND).
            // Filters on fields the group lacks are skipped, so a group containing none of the
            // filtered fields always passes.
            for (RuntimeFilterField dayGroupFilter : dayGroupFilters) {
                Optional<ViewField> fieldById = dayGroup.findFieldById(dayGroupFilter.getViewFieldId());
                if (fieldById.isPresent()) {
                    FieldValue fieldValue = dayGroup.getKeys().get(fieldById.get());
                    // Records the key value even for groups that are later rejected.
                    ctx.addFieldValue(dayGroupFilter.getViewFieldId(), fieldValue.getInnerValue());
                    // There is no early break, so the remaining filters still run and their values
                    // are still recorded in the context.
                    if (!simpleFilterMatched(dayGroupFilter, fieldValue)) {
                        isMatched = false;
                    }
                }
            }
            if (isMatched) {
//              if matched, then put all values of this day
                filtered.putAll(dayGroup, original.get(dayGroup));
            }
        }
        return filtered;
    }

    @Override
    public boolean matchFieldValue(FieldValue original, ViewField viewField, ViewRequest request) {
        // If several filters target this field, findAny applies only one of them.
        Optional<RuntimeFilterField> filter = request.getRuntimeFilters().stream()
                .filter(f -> f.getViewFieldId().equals(viewField.getId()))
                .findAny();
        if (filter.isPresent()) {
            // A null inner value fails any filter present here, even ANY, because this null check
            // runs before simpleFilterMatched.
            return original.getInnerValue() != null && simpleFilterMatched(filter.get(), original);
        } else {
            // No filter on this field means every value passes.
            return true;
        }
    }

    @Override
    public void loadFilterOptions(ViewContext ctx, ViewRequest request) {
        // Without a request there are no runtime filters to gather options for.
        if (request == null) {
            return;
        }
        for (FilterOptionTask filterOptionTask : ctx.getFieldFilterOptionTasks()) {
            // compareAndSet lets only one caller submit each task, even when this method runs
            // again, or concurrently, for the same context.
            if (filterOptionTask.getStarted().compareAndSet(false, true)) {
                filterOptionsFetchExecutor.submit(() -> {
                    try {
                        long startTs = System.currentTimeMillis();
                        Set<UUID> entityFieldIds = filterOptionTask.getBusinessEntity().getFields().stream()
                                .map(BusinessEntityField::getId).collect(Collectors.toSet());
                        // block() waits on the pool thread until the reactive query completes,
                        // then holds all returned items in memory.
                        List<Item> items = tbRestDataSource.loadItemsByQuery(ctx, filterOptionTask.getQuery(), ctx.getJwtToken()).collectList().block();

                        // Filters reporting isBlankFilter are excluded, so options are gathered
                        // only for fields with a non-blank runtime filter.
                        Set<UUID> viewFieldIds = request.getRuntimeFilters().stream()
                                .filter(runtimeFilterField -> !runtimeFilterField.isBlankFilter())
                                .map(RuntimeFilterField::getViewFieldId).collect(Collectors.toSet());

                        // A view field qualifies only if it maps to a field of this task's
                        // business entity and also has one of those filters.
                        Set<ViewField> viewFields = request.getFields().stream()
                                .filter(vf -> entityFieldIds.contains(vf.getEntityFieldId()))
                                .filter(vf -> viewFieldIds.contains(vf.getId()))
                                .collect(Collectors.toSet());

                        for (Item item : items) {
                            for (ViewField viewfield : viewFields) {
                                BusinessEntityField bef = ctx.getBusinessEntityFieldMap().get(viewfield.getEntityFieldId());
                                // A query of any other class throws ClassCastException here, which
                                // the catch below logs, ending this task.
                                TbBusinessEntityFieldQuery fieldQuery = (TbBusinessEntityFieldQuery) bef.getQuery();
                                // Query types other than these three add nothing for the field.
                                if (FieldQueryType.ENTITY_NAME.equals(bef.getQuery().getQueryType())) {
                                    ctx.addFieldValue(viewfield.getId(), item.getName());
                                }
                                else if (FieldQueryType.ENTITY_LABEL.equals(bef.getQuery().getQueryType())) {
                                    ctx.addFieldValue(viewfield.getId(), item.getLabel());
                                }
                                else if (FieldQueryType.ATTRIBUTE.equals(bef.getQuery().getQueryType())) {
                                    // For attributes, the option is the item's attribute stored
                                    // under the field query's key.
                                    ctx.addFieldValue(viewfield.getId(), item.getAttributes().get(fieldQuery.getKey()));
                                }
                            }
                        }
                        long endTs = System.currentTimeMillis();
                        log.trace("Options load time took {} ms. Found {} items", (endTs - startTs), items.size());
                        // Timing is recorded only when the whole load succeeds; a failing task
                        // leaves no entry.
                        ctx.getStats().getFilterOptionsLoadTime().put(filterOptionTask.getBusinessEntity(), endTs - startTs);
                    } catch (Exception ex) {
                        // Errors are logged and swallowed. The task then contributes no options,
                        // or only those added before the failure.
                        log.error("Error while fetch filter options", ex);
                    } finally {
                        // Runs on success and failure alike, so anything awaiting the latch is
                        // released even when the fetch throws.
                        filterOptionTask.getLatch().countDown();
                    }
                });
            }
        }
    }

    /**
     * Mutates each AggregatedValue: date groups that fail the filter are removed in place, and
     * values left with no groups are dropped from the result. Unlike filterSimpleFields, this
     * method records nothing in the context.
     */
    private List<AggregatedValue> filterDateGroupFields(List<AggregatedValue> original, ViewField viewField, ViewRequest request, ViewContext ctx) {
        Optional<RuntimeFilterField> directFieldFilter = request.getRuntimeFilters().stream()
                .filter(f -> f.getViewFieldId().equals(viewField.getId()))
                .findAny();
        if (directFieldFilter.isPresent()) {
            List<AggregatedValue> filtered = Lists.newArrayList();
            for (AggregatedValue aggValue : original) {
                // Removals are collected first and applied after the loop, so the key set is not
                // changed while it is being iterated.
                List<DateAggregationGroup> groupForRemove = Lists.newArrayList();
                for (DateAggregationGroup dayGroup : aggValue.getDateGroups().keySet()) {
                    FieldValue fieldValue = aggValue.getDateGroups().get(dayGroup);
                    if (!simpleFilterMatched(directFieldFilter.get(), fieldValue)) {
                        groupForRemove.add(dayGroup);
                    }
                }
                for (DateAggregationGroup group : groupForRemove) {
                    aggValue.getDateGroups().remove(group);
                }
                if (!aggValue.getDateGroups().isEmpty()) {
                    filtered.add(aggValue);
                }
            }
            return filtered;
        } else {
            return original;
        }
    }

    /**
     * Every non-null value of the field is recorded in the context before filtering, so the
     * recorded options include values the filter rejects.
     */
    private List<AggregatedValue> filterSimpleFields(List<AggregatedValue> original, ViewField viewField, ViewRequest request, ViewContext ctx) {
        Optional<RuntimeFilterField> filter = request.getRuntimeFilters().stream()
                .filter(f -> f.getViewFieldId().equals(viewField.getId()))
                .findAny();
        if (filter.isPresent()) {
            // Every element must have a non-null field value, because getInnerValue is called on
            // it without a check.
            original.stream().filter(av -> av.getFieldValue().getInnerValue() != null)
                    .forEach(av -> ctx.addFieldValue(viewField.getId(), av.getFieldValue().getInnerValue()));
            // A null inner value passes only under ANY; every other condition rejects it.
            return original.stream()
                    .filter(av -> simpleFilterMatched(filter.get(), av.getFieldValue()))
                    .collect(Collectors.toList());
        } else {
            return original;
        }
    }

    /**
     * Decides one value against one filter. ANY accepts everything, and a null inner value fails
     * every other condition. ONE_OF compares string forms, while the comparison conditions require
     * a matching field type and treat a missing parameter as match-all.
     */
    private boolean simpleFilterMatched(RuntimeFilterField filter, FieldValue fieldValue) {
        if (filter.getCondition() == FilterCondition.ANY) {
            return true;
        }

        /*
        Always return false if innerValue is null.
            Because null not in any selection
         */
        if (fieldValue.getInnerValue() == null) {
            return false;
        }
        // For a Double inner value of 5.0, strVal is "5.0".
        String strVal = fieldValue.getInnerValue().toString();
        FieldType fieldType = fieldValue.getFieldType();

        // numeric selection items without a decimal point get ".0" to match the value's string form
        Set<String> currentSelection = filter.getSelection();
        // Builds a new set and leaves the filter's own selection unchanged. Example: selection
        // {"5", "2.5"} on a NUMERIC field becomes {"5.0", "2.5"}, so a value whose string form is
        // "5.0" matches the selected "5".
        if (fieldType.equals(FieldType.NUMERIC) && !currentSelection.isEmpty()) {
            Set<String> newSelection = new HashSet<>();
            for (String value : filter.getSelection()) {
                if (value.lastIndexOf('.') == -1) {
                    newSelection.add(value + ".0");
                } else {
                    newSelection.add(value);
                }
            }
            currentSelection = newSelection;
        }

        switch (filter.getCondition()) {
            case ONE_OF:
                // An empty selection matches every non-null value.
                return CollectionUtils.isEmpty(currentSelection) || currentSelection.contains(strVal);
            case LOWER:
                // The (double) cast requires the inner value to be a Double. A null numeric
                // parameter matches any numeric value, and non-NUMERIC fields never match.
                return (fieldType == FieldType.NUMERIC && (filter.getNumericParam() == null || ((double) fieldValue.getInnerValue()) < filter.getNumericParam()));
            case LOWER_EQUALS:
                return (fieldType == FieldType.NUMERIC && (filter.getNumericParam() == null || ((double) fieldValue.getInnerValue()) <= filter.getNumericParam()));
            case GREATER:
                return (fieldType == FieldType.NUMERIC && (filter.getNumericParam() == null || ((double) fieldValue.getInnerValue()) > filter.getNumericParam()));
            case GREATER_EQUALS:
                return (fieldType == FieldType.NUMERIC && (filter.getNumericParam() == null || ((double) fieldValue.getInnerValue()) >= filter.getNumericParam()));
            case START_WITH:
                // Blank string values never match, even when the parameter is blank. A blank
                // parameter matches any non-blank string, and matching is case-sensitive.
                return fieldType == FieldType.STRING && StringUtils.isNotBlank(strVal)
                        && (StringUtils.isBlank(filter.getStrParam()) || strVal.startsWith(filter.getStrParam()));
            case CONTAINS:
                return fieldType == FieldType.STRING && StringUtils.isNotBlank(strVal)
                        && (StringUtils.isBlank(filter.getStrParam()) || strVal.contains(filter.getStrParam()));
            case END_WITH:
                return fieldType == FieldType.STRING && StringUtils.isNotBlank(strVal)
                        && (StringUtils.isBlank(filter.getStrParam()) || strVal.endsWith(filter.getStrParam()));
            case BEFORE:
                // Date bounds work like the numeric comparisons, with the inner value cast to
                // Double against the numeric parameter, but apply only to DATE fields.
                return fieldType == FieldType.DATE && (filter.getNumericParam() == null || ((double) fieldValue.getInnerValue()) < filter.getNumericParam());
            case BEFORE_EQUALS:
                return fieldType == FieldType.DATE && (filter.getNumericParam() == null || ((double) fieldValue.getInnerValue()) <= filter.getNumericParam());
            case AFTER:
                return fieldType == FieldType.DATE && (filter.getNumericParam() == null || ((double) fieldValue.getInnerValue()) > filter.getNumericParam());
            case AFTER_EQUALS:
                return fieldType == FieldType.DATE && (filter.getNumericParam() == null || ((double) fieldValue.getInnerValue()) >= filter.getNumericParam());
            default:
                throw new TrendzInternalException("Unimplemented filter condition " + filter.getCondition());
        }
    }
}
