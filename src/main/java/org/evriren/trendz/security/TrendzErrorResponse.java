/*
 * Immutable JSON error body holding a message, an error code, an HTTP status and the time the
 * response object was created.
 */
package org.evriren.trendz.security;

import java.util.Date;

import org.springframework.http.HttpStatus;

public class TrendzErrorResponse {

    private final HttpStatus status;
    private final String message;
    private final TrendzErrorCode errorCode;
    private final Date timestamp;

    protected TrendzErrorResponse(String message, TrendzErrorCode errorCode, HttpStatus status) {
        this.message = message;
        this.errorCode = errorCode;
        this.status = status;
        // The timestamp is taken at construction, not when the body is written.
        this.timestamp = new Date();
    }

    public static TrendzErrorResponse of(String message, TrendzErrorCode errorCode, HttpStatus status) {
        return new TrendzErrorResponse(message, errorCode, status);
    }

    /**
     * Exposes the numeric code, so a FORBIDDEN status serializes as 403 rather than as the enum
     * name.
     */
    public Integer getStatus() {
        return status.value();
    }

    public String getMessage() {
        return message;
    }

    public TrendzErrorCode getErrorCode() {
        return errorCode;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
