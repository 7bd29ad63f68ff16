// Stand-in for the licence client library (org.evriren.license), which cannot be had; written
// from the project's callers. It always refuses: no key, setting or date makes it accept.
package org.evriren.license.client;

import lombok.Builder;
import org.evriren.license.shared.exception.LicenseErrorCode;
import org.evriren.license.shared.exception.LicenseException;

/**
 * The licence client. This stand-in keeps what it is built with but checks nothing against it:
 * init() always refuses with a critical error, and no plan value is ever given.
 */
@Builder
public class TbLicenseClient {

    private final TbLicenseClientListener listener;
    private final String licenseSecret;
    private final String licenseDataFilePath;
    private final long releaseDate;

    /**
     * Always throws: the licence cannot be checked without the real client.
     */
    public void init() {
        throw refusal();
    }

    public void stop() {
    }

    /**
     * Never reached, as init() refuses; throws all the same.
     */
    public long getPlanLongValue(String key) {
        throw refusal();
    }

    private static LicenseException refusal() {
        return new LicenseException(LicenseErrorCode.GENERAL_ERROR,
                "Licence check refused: this build has only a stand-in for the licence client", true);
    }
}
