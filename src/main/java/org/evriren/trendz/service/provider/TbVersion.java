package org.evriren.trendz.service.provider;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The platform's API version label (see the TB_*_VERSION constants of TbVersionChecker) and
 * whether it is the PE edition.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TbVersion {
    private boolean pe;
    /**
     * A label as the platform reports it, to compare with the TbVersionChecker constants.
     */
    private String version;
}
