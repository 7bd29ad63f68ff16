/*
 * Tracks how far a view computation has got for one row: each view field has a FieldState, and the
 * fields keep the order given at construction, alongside a map of hidden values keyed by UUID.
 * Callers record results with markAsProcessed. They then ask for the first unfilled field, the
 * last filled field before any gap, or every unfilled field. copy forks a row so that each branch
 * marks fields on its own states. getEntityItems reads the items of an entity's last processed
 * field and narrows them through parent links found in later processed fields.
 */
package org.evriren.trendz.service.view.proto;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;

public class Row {

    private static final Logger log = LoggerFactory.getLogger(Row.class);

    /**
     * Sets the order for every scan below. It is stored as passed in, so copies of this row share
     * the same list.
     */
    private List<ViewField> orderedFields;

    /**
     * The constructor fills this with one entry per listed field. Callers must pass fields from
     * that list, because a lookup for any other field returns null and the methods below
     * dereference the result.
     */
    private Map<ViewField, FieldState> fieldStates;

    /**
     * This class only copies and exposes this map. A copy gets a new map that holds the same
     * lists, so appending to a list is visible in both rows, while putting a new key is not.
     */
    private Map<UUID, List<AggregatedValue>> hiddenValues;

    /**
     * Every field starts with a fresh FieldState. Equal fields appearing twice in the list share
     * one map entry.
     */
    public Row(List<ViewField> viewFields) {
        this.orderedFields = viewFields;
        this.fieldStates = new ConcurrentHashMap<>();
        this.hiddenValues = new ConcurrentHashMap<>();

        for (ViewField viewField : viewFields) {
            this.fieldStates.put(viewField, new FieldState());
        }
    }

    public FieldState getFieldState(ViewField viewField) {
        return fieldStates.get(viewField);
    }

    /**
     * Precondition: the field was in the constructor's list, otherwise fieldState is null here.
     */
    public void markAsProcessed(ViewField viewField, AggregatedValue value) {
        FieldState fieldState = fieldStates.get(viewField);
        fieldState.setValue(value);
        fieldState.setProcessed(true);
    }

    /**
     * new Row builds default states, which are then replaced by states rebuilt through
     * FieldState's copy constructor, so marking a field processed in the copy leaves the
     * original's flags unchanged.
     */
    public Row copy() {
        Row row = new Row(orderedFields);
        Map<ViewField, FieldState> stateCopy = new ConcurrentHashMap<>();

        for (ViewField viewField : fieldStates.keySet()) {
            FieldState fieldState = fieldStates.get(viewField);
            stateCopy.put(viewField, new FieldState(fieldState));
        }

        row.fieldStates = stateCopy;
        row.hiddenValues = new ConcurrentHashMap<>(hiddenValues);

        return row;
    }

    /**
     * Stops at the first unprocessed field. With fields A, B, C where A and C are processed, the
     * result is A, and C is ignored. It is empty when the first field is unprocessed or the list
     * is empty.
     */
    public Optional<ViewField> getLastProcessed() {
        ViewField prev = null;
        for (ViewField viewField : orderedFields) {
            if (!fieldStates.get(viewField).isProcessed()) {
                break;
            }
            prev = viewField;
        }
        return Optional.ofNullable(prev);
    }

    /**
     * Empty once every field is processed, or when there are no fields.
     */
    public Optional<ViewField> getNextUnprocessed() {
        for (ViewField viewField : orderedFields) {
            if (!fieldStates.get(viewField).isProcessed()) {
                return Optional.of(viewField);
            }
        }
        return Optional.empty();
    }

    /**
     * Unlike getNextUnprocessed, this does not stop at the first gap. It builds a new list on each
     * call.
     */
    public List<ViewField> getAllUnprocessed() {
        List<ViewField> unprocessed = Lists.newArrayList();
        for (ViewField viewField : orderedFields) {
            if (!fieldStates.get(viewField).isProcessed()) {
                unprocessed.add(viewField);
            }
        }
        return unprocessed;
    }

    /**
     * The first pass keeps the last processed field, in field order, that belongs to the given
     * business entity. The second pass narrows that field's items.
     */
    public Optional<Set<Item>> getEntityItems(UUID businessEntityId) {
        boolean found = false;
        ViewField latestMatchedField = null;
        Set<Item> latestItems = null;

        for (ViewField viewField : orderedFields) {
            if (viewField.getBusinessEntityId().equals(businessEntityId)) {
                FieldState fieldState = fieldStates.get(viewField);
                if (fieldState != null && fieldState.isProcessed()) {
                    latestItems = fieldState.getValue().getItems();
                    latestMatchedField = viewField;
                    found = true;
                }
            }
        }

        if (found) {
            // narrow the items down to those that are parents of items in later processed fields
            boolean afterLatest = false;
            // Each later processed field narrows the already narrowed set. Example: the entity
            // field holds {e1, e2} and a later field's items have parent ids {e2}, giving {e2}. A
            // later field whose parents match none of the items is skipped, so this step never
            // empties the set.
            for (ViewField viewField : orderedFields) {
                if (afterLatest) {
                    FieldState fieldState = fieldStates.get(viewField);
                    if (fieldState != null && fieldState.isProcessed()) {
                        Set<UUID> parentIds = fieldState.getValue().getItems().stream().map(Item::getParentId).collect(Collectors.toSet());
                        Set<Item> filteredItems = latestItems.stream().filter(i -> parentIds.contains(i.getId())).collect(Collectors.toSet());
                        if (!filteredItems.isEmpty()) {
                            latestItems = filteredItems;
                        }
                    }
                } else {
                    // The identity check turns afterLatest on only once the matched field itself
                    // has been passed, so that field never filters itself. After that, the else
                    // branch is not reached again.
                    afterLatest = viewField == latestMatchedField;
                }
            }
            return Optional.of(latestItems);
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        // Only processed fields appear. A scalar value prints as "label = value; ", and a
        // date-grouped value prints as the label followed by "[keyLabel-keyValue]... = value" for
        // each group, with no separator between groups. A value with neither prints "= empty".
        String line = "";
        for (ViewField viewField : orderedFields) {
            FieldState fieldState = fieldStates.get(viewField);
            if (fieldState.isProcessed()) {
                if (fieldState.getValue().getFieldValue() != null) {
                    line += viewField.getLabel() + " = " + fieldState.getValue().getFieldValue().getInnerValue() + "; ";
                } else {
                    line += viewField.getLabel() + " ";
                    if (fieldState.getValue().getDateGroups() != null) {
                        for (Map.Entry<DateAggregationGroup, FieldValue> entry : fieldState.getValue().getDateGroups().entrySet()) {
                            String key = "";
                            for (Map.Entry<ViewField, FieldValue> keyEntry : entry.getKey().getKeys().entrySet()) {
                                key += "[" + keyEntry.getKey().getLabel() + "-" + keyEntry.getValue().getInnerValue() + "]";
                            }
                            line += key + " = " + entry.getValue().getInnerValue();
                        }
                        line += "; ";
                    } else {
                        line += " = empty; ";
                    }
                }
            }
        }
        return line;
    }

    public List<ViewField> getOrderedFields() {
        return orderedFields;
    }

    public Map<ViewField, FieldState> getFieldStates() {
        return fieldStates;
    }

    public Map<UUID, List<AggregatedValue>> getHiddenValues() {
        return hiddenValues;
    }
}
