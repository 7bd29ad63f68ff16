/*
 * The base class for view-related errors, so callers can catch view failures apart from other
 * TrendzException subtypes.
 */
package org.evriren.trendz.exception.view;

import org.evriren.trendz.exception.TrendzException;

public class TrendzViewException extends TrendzException {

  public TrendzViewException() {
    super(DEFAULT_MESSAGE);
  }

  /**
   * Keeps the default message instead of deriving it from the cause.
   */
  public TrendzViewException(Throwable cause) {
    super(DEFAULT_MESSAGE, cause);
  }

  public TrendzViewException(String message) {
    super(message);
  }

  public TrendzViewException(String message, Throwable cause) {
    super(message, cause);
  }

}
