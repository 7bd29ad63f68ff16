// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data.wl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * The platform's white labeling answer (/api/whiteLabel/currentWhiteLabelParams); only the palette
 * is read.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WhiteLabelingParams {
    private PaletteSettings paletteSettings;
}
