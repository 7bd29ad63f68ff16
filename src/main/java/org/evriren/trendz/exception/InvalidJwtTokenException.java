/*
 * A TrendzException subtype that carries only a message text.
 */
package org.evriren.trendz.exception;

public class InvalidJwtTokenException extends TrendzException {

    public InvalidJwtTokenException(String message) {
        super(message);
    }

}
