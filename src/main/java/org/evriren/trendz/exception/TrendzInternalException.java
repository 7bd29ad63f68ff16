/*
 * An internal-error subtype whose no-message constructors reuse the inherited default message, so
 * only the cause or custom text varies.
 */
package org.evriren.trendz.exception;

public class TrendzInternalException extends TrendzException {

    public TrendzInternalException() {
        super(DEFAULT_MESSAGE);
    }

    /**
     * Wraps the cause but keeps the default message rather than deriving one from the cause.
     */
    public TrendzInternalException(Throwable cause) {
        super(DEFAULT_MESSAGE, cause);
    }

    public TrendzInternalException(String message) {
        super(message);
    }

    public TrendzInternalException(String message, Throwable cause) {
        super(message, cause);
    }

}
