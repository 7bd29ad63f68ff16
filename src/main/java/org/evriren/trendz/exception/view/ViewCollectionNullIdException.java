/*
 * A view error for a null collection id, with a fixed message.
 */
package org.evriren.trendz.exception.view;

public class ViewCollectionNullIdException extends TrendzViewException {

  public ViewCollectionNullIdException() {
    super("The given view collection id is null");
  }

}
