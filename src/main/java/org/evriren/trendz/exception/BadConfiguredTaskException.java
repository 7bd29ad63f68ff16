/*
 * An unchecked error for a badly configured task, carrying a message and optionally the underlying
 * cause.
 */
package org.evriren.trendz.exception;

public class BadConfiguredTaskException extends TrendzException {
    public BadConfiguredTaskException(String message, Throwable cause) {
        super(message, cause);
    }

    public BadConfiguredTaskException(String message) {
        super(message);
    }
}
