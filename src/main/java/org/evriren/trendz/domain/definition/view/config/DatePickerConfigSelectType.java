package org.evriren.trendz.domain.definition.view.config;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An option picked in the date picker, such as the "relative" range type or the "month" unit.
 */
@Data
@NoArgsConstructor
public class DatePickerConfigSelectType {
    private String value;

    /**
     * A null source gives an empty option, whose value is null.
     */
    public DatePickerConfigSelectType(DatePickerConfigSelectType that) {
        // Copies only the value string, so the copy shares no mutable state with its source.
        if (that != null) {
            this.value = that.value;
        }
    }
}
