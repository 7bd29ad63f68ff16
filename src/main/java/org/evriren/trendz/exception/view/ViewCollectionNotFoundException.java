/*
 * A view error for a collection that was not found. The id is appended to the message, and a null
 * id prints as "null".
 */
package org.evriren.trendz.exception.view;

import java.util.UUID;

public class ViewCollectionNotFoundException extends TrendzViewException {

  public ViewCollectionNotFoundException(UUID id) {
    super("View collection with id is not found: " + id);
  }

}
