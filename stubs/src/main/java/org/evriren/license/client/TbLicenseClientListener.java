// Stand-in for the licence client library (org.evriren.license), which cannot be had; written
// from the project's callers. It always refuses: no key, setting or date makes it accept.
package org.evriren.license.client;

import org.evriren.license.shared.exception.LicenseException;

public interface TbLicenseClientListener {

    void onError(TbLicenseClient tbLicenseClient, LicenseException e);
}
