package org.evriren.trendz.tools;

import java.util.UUID;

public class UUIDUtils {

    /**
     * Text that is not a UUID throws UUIDException, which controllers answer with 400.
     */
    public static UUID parse(String str) {
        try {
            return UUID.fromString(str);
        } catch (IllegalArgumentException e) {
            // The message includes the rejected text, and it becomes the body of the 400 answer.
            throw new UUIDException("Invalid UUID: " + str, e);
        }
    }

    /**
     * Unchecked, so callers need not declare it.
     */
    public static class UUIDException extends RuntimeException {
        public UUIDException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
