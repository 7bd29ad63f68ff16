// Stand-in for the licence client library (org.evriren.license), which cannot be had; written
// from the project's callers. It always refuses: no key, setting or date makes it accept.
package org.evriren.license.shared.exception;

public enum LicenseErrorCode {
    GENERAL_ERROR(1);

    private final int errorCode;

    LicenseErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
