/*
 * Lombok generates the accessors, both constructors and a builder, and fillBorders defaults to
 * false.
 */
package org.evriren.trendz.service.view.proto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DataTimeSyncingSettings {
    private boolean fillBorders;
}
