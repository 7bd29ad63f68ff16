// Stand-in for the licence client library (org.evriren.license), which cannot be had; written
// from the project's callers. It always refuses: no key, setting or date makes it accept.
package org.evriren.license.shared.exception;

/**
 * A licence failure; a critical one ends the program.
 */
public class LicenseException extends RuntimeException {

    private final LicenseErrorCode errorCode;
    private final boolean critical;

    public LicenseException(LicenseErrorCode errorCode, String message, boolean critical) {
        super(message);
        this.errorCode = errorCode;
        this.critical = critical;
    }

    public LicenseErrorCode getErrorCode() {
        return errorCode;
    }

    public boolean isCritical() {
        return critical;
    }
}
