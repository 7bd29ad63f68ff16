/*
 * A view error raised for a null view config id, with a fixed message.
 */
package org.evriren.trendz.exception.view;

public class ViewConfigNullIdException extends TrendzViewException {

  public ViewConfigNullIdException() {
    super("The given view config id is null");
  }

}
