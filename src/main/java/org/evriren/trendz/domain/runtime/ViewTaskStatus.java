package org.evriren.trendz.domain.runtime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cancel flag of a view task shared between nodes, with the reason given for cancelling.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ViewTaskStatus {
    /**
     * Set when the task is to stop; reason carries the text given with the cancel.
     */
    private boolean cancelled;
    private String reason;
}
