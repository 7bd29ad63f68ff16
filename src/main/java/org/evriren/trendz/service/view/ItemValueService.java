/*
 * Contract through which callers obtain one item's value for a single configured view field.
 */
package org.evriren.trendz.service.view;

import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;

public interface ItemValueService {

    FieldValue loadValue(Item item, ViewField field);

}
