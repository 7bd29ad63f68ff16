/*
 * Key for one date group, mapping each date-grouping view field to its value; Lombok equals and
 * hashCode over that map let equal groups merge in a multimap, and findFieldById scans the keys
 * linearly.
 */
package org.evriren.trendz.service.view.proto;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.Data;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.FieldValue;

@Data
public class DateAggregationGroup {

    private Map<ViewField, FieldValue> keys = new HashMap<>();

    public Optional<ViewField> findFieldById(UUID id) {
        for (ViewField viewField : keys.keySet()) {
            if (viewField.getId().equals(id)) {
                return Optional.of(viewField);
            }
        }
        return Optional.empty();
    }
}
