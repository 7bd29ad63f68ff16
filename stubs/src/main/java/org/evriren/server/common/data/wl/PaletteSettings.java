// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data.wl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import lombok.Data;

/**
 * The platform's colour palettes; the project stores and returns them without looking inside, so
 * each palette is kept as the JSON it came as.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaletteSettings {
    private JsonNode primaryPalette;
    private JsonNode accentPalette;
}
