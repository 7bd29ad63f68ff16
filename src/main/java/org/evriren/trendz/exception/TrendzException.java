/*
 * The root RuntimeException of the hierarchy, so its subclasses need no throws clauses. The
 * no-argument constructor falls back to a shared default message.
 */
package org.evriren.trendz.exception;

public class TrendzException extends RuntimeException {

    /**
     * It is protected so that subclasses can pass it to their own super calls.
     */
    final static protected String DEFAULT_MESSAGE = "The exception occurred in the internal Trendz logic";

    public TrendzException() {
        super(DEFAULT_MESSAGE);
    }

    public TrendzException(String message) {
        super(message);
    }

    public TrendzException(String message, Throwable cause) {
        super(message, cause);
    }

}
