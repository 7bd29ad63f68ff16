package org.evriren.trendz.domain.builder.view;

/**
 * Range-by step of a generated view's date picker; toString gives the picker's rangeBy value.
 */
public enum DatePickerRange {
    /**
     * toString yields these lowercase strings, not the constant names.
     */
    MINUTE("minute"),
    HOUR("hour"),
    DAY("day"),
    WEEK("week"),
    MONTH("month");

    private final String value;

    DatePickerRange(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
