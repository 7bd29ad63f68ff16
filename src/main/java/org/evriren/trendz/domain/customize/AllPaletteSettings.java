/*
 * Lombok data holder pairing a palette selection with two sets of palette settings, one for Trendz
 * and one tbSettings.
 */
package org.evriren.trendz.domain.customize;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.server.common.data.wl.PaletteSettings;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AllPaletteSettings {
    private PaletteSelection selection;
    private PaletteSettings trendzSettings;
    private PaletteSettings tbSettings;
}
