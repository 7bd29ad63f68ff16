/*
 * A view error for a search attempted with an empty filtering prefix.
 */
package org.evriren.trendz.exception.view;

public class EmptySearchFilterException extends TrendzViewException {

  public EmptySearchFilterException() {
    super("Can not proceed searching with empty filtering prefix.");
  }

}
