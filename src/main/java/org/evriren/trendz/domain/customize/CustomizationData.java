/*
 * Lombok data holder keyed by tenant id, carrying the tenant label, visit timestamps, and palette
 * settings with their selection.
 */
package org.evriren.trendz.domain.customize;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.server.common.data.wl.PaletteSettings;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CustomizationData {
    private UUID tenantId;
    private String tenantLabel;
    /**
     * Primitive long, so this is zero when unset.
     */
    private long firstVisitTs;
    private long lastVisitTs;
    private PaletteSettings paletteSettings;
    private PaletteSelection paletteSelection;
}
