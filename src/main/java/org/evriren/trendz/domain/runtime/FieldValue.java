/*
 * Wraps a typed value (a field type plus an untyped inner value) with the items it belongs to, a
 * timestamp and state and anomaly flags. Equality comes in two strengths: equals and hashCode
 * compare only type and value, while fullEquals also compares items and timestamp.
 */
package org.evriren.trendz.domain.runtime;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.evriren.trendz.domain.definition.entity.field.FieldType;

@ToString
public class FieldValue {
    /**
     * Leaves isState and isAnomaly false and innerObject null; only the copy constructor carries
     * those over.
     */
    public FieldValue(Set<Item> items, FieldType fieldType, Object innerValue, long ts) {
        this.items = items;
        this.fieldType = fieldType;
        this.innerValue = innerValue;
        this.ts = ts;
    }

    /**
     * Overloads without ts use 0, and single-item overloads wrap the item in an immutable
     * singleton set.
     */
    public FieldValue(Set<Item> items, FieldType fieldType, Object innerValue) {
        this(items, fieldType, innerValue, 0);
    }

    public FieldValue(Item item, FieldType fieldType, Object innerValue, long ts) {
        this(Collections.singleton(item), fieldType, innerValue, ts);
    }

    public FieldValue(Item item, FieldType fieldType, Object innerValue) {
        this(Collections.singleton(item), fieldType, innerValue, 0);
    }

    /**
     * Copies items into a new HashSet so set changes on either object stay separate; the other
     * fields are shared references.
     */
    public FieldValue(FieldValue that) {
        this.items = new HashSet<>(that.items);
        this.fieldType = that.fieldType;
        this.innerValue = that.innerValue;
        this.ts = that.ts;
        this.isState = that.isState;
        this.isAnomaly = that.isAnomaly;
        this.innerObject = that.innerObject;
    }

    @Getter @Setter private Set<Item> items;
    @Getter @Setter private FieldType fieldType;
    @Getter @Setter private Object innerValue;
    @Getter @Setter private long ts;
    @Getter @Setter private boolean isState;
    @Getter @Setter private boolean isAnomaly;
    @Getter @Setter private Object innerObject;

    /**
     * Returns a value only for NUMERIC fields with a non-null inner value, converting any Number
     * to double, e.g. Integer 5 gives 5.0; other types give empty.
     */
    public Optional<Double> getNumeric() {
        if (fieldType.equals(FieldType.NUMERIC) && innerValue != null)
            return Optional.of(((Number)innerValue).doubleValue());
        return Optional.empty();
    }

    /**
     * Stricter than equals: items and ts must match too, but isState, isAnomaly and innerObject
     * are still ignored.
     */
    public boolean fullEquals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FieldValue that = (FieldValue) o;
        return new EqualsBuilder()
                .append(items, that.items)
                .append(fieldType, that.fieldType)
                .append(innerValue, that.innerValue)
                .append(ts, that.ts)
                .isEquals();
    }

    /**
     * Compares lists position by position with the instance fullEquals, so the same values in a
     * different order are unequal; two nulls or the same list count as equal.
     */
    public static boolean fullEquals(List<FieldValue> l1, List<FieldValue> l2) {
        if (l1 == l2) return true;
        if (l1 == null || l2 == null) return false;
        if (l1.size() != l2.size()) return false;
        for(int i = 0; i < l1.size(); i++) {
            FieldValue fv1 = l1.get(i);
            FieldValue fv2 = l2.get(i);
            if (!fv1.fullEquals(fv2))
                return false;
        }
        return true;
    }

    /**
     * Items and ts are ignored, so values with the same type and inner value at different times
     * are equal and collapse to one entry in a HashSet.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FieldValue that = (FieldValue) o;
        return new EqualsBuilder()
                .append(fieldType, that.fieldType)
                .append(innerValue, that.innerValue)
                .isEquals();
    }

    /**
     * Hashes the same two fields that equals compares, keeping the equals and hashCode contract.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(fieldType)
                .append(innerValue)
                .toHashCode();
    }
}
