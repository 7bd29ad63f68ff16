/*
 * Holds one aggregation result: a field value, the items it was computed from and, when the
 * three-argument constructor is used, values per date group.
 */
package org.evriren.trendz.service.view.proto;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;

public class AggregatedValue {
    private FieldValue fieldValue;
    private Set<Item> items;
    /**
     * Null when built with the two-argument constructor; hasDateGroups treats null and empty
     * alike.
     */
    private Map<DateAggregationGroup, FieldValue> dateGroups;

    public AggregatedValue(FieldValue fieldValue, Set<Item> items) {
        this.fieldValue = fieldValue;
        this.items = items;
    }

    public boolean hasDateGroups(){
        return MapUtils.isNotEmpty(dateGroups);
    }

    @Override
    public String toString() {
        // Prints only the number of date groups, not their contents, and null for a missing field
        // value or missing date groups.
        return "AggregatedValue[fieldValue=" + (this.fieldValue == null ? null : this.fieldValue.getInnerValue()) + ", items=" + Arrays.toString(this.items.toArray()) + ", dateAggregationGroup=" + (this.dateGroups == null ? null : this.dateGroups.entrySet().size()) + "]";
    }

    public FieldValue getFieldValue() {
        return this.fieldValue;
    }

    public Set<Item> getItems() {
        return this.items;
    }

    public Map<DateAggregationGroup, FieldValue> getDateGroups() {
        return this.dateGroups;
    }

    public AggregatedValue(FieldValue fieldValue, Set<Item> items, Map<DateAggregationGroup, FieldValue> dateGroups) {
        this.fieldValue = fieldValue;
        this.items = items;
        this.dateGroups = dateGroups;
    }
}
