/*
 * A view error whose message names the view config id that was not found.
 */
package org.evriren.trendz.exception.view;

import java.util.UUID;

public class ViewConfigNotFoundException extends TrendzViewException {

  public ViewConfigNotFoundException(UUID id) {
    super("View config with id is not found: " + id);
  }

}
