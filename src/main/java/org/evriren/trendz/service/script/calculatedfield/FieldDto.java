package org.evriren.trendz.service.script.calculatedfield;

import java.util.Collections;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.math.NumberUtils;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.runtime.FieldValue;

/**
 * A (ts, value) pair as batch scripts receive and return it in JSON.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FieldDto {
    private long ts;
    private Object value;

    public static FieldDto fromField(FieldValue fieldValue) {
        // The inner value is taken as is, without conversion.
        return new FieldDto(fieldValue.getTs(), fieldValue.getInnerValue());
    }

    /**
     * Typed as the single-value scripts are: numeric-looking values become NUMERIC doubles, null
     * becomes BLANK and anything else STRING. The value carries no items.
     */
    public FieldValue toField() {
        // Null gives BLANK with a null value, keeping the timestamp.
        if (value == null) {
            return new FieldValue(Collections.emptySet(), FieldType.BLANK, null, ts);
        } else if (NumberUtils.isCreatable(value.toString())) {
            return new FieldValue(Collections.emptySet(), FieldType.NUMERIC, Double.parseDouble(value.toString()), ts);
        } else {
            // Keeps the original object, not its text.
            return new FieldValue(Collections.emptySet(), FieldType.STRING, value, ts);
        }
    }
}
