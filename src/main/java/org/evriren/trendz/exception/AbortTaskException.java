/*
 * An unchecked signal that a task was aborted, carrying a fixed message.
 */
package org.evriren.trendz.exception;

public class AbortTaskException extends TrendzException {
    public AbortTaskException() {
        super("Task is aborted");
    }
}
