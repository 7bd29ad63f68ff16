package org.evriren.trendz.domain.runtime;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One raw value of a view field at its timestamp, with the name of the item it came from.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TimeEvent {
    private UUID viewFieldId;
    private long ts;
    private Object value;
    /**
     * Tells which item gave this raw value.
     */
    private String itemName;
}
