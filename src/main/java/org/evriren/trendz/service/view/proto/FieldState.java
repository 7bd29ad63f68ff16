package org.evriren.trendz.service.view.proto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Processing state of one view field in a row: whether it is done, and its aggregated value.
 */
@Data
@NoArgsConstructor
public class FieldState {
    /**
     * False by default, so a new state is unprocessed with a null value.
     */
    private boolean processed;
    private AggregatedValue value;

    /**
     * The value object is shared with the source.
     */
    public FieldState(FieldState that) {
        this.processed = that.processed;
        this.value = that.value;
    }
}
