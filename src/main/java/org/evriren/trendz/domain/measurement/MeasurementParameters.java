/*
 * Carries the descriptive context of one measurement: view field, its aggregation, item, business
 * entity and request name. Lombok supplies accessors, equality, both constructors and a builder.
 */
package org.evriren.trendz.domain.measurement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.evriren.trendz.domain.definition.view.FieldAggregation;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class MeasurementParameters {
    private String viewFieldName;
    private FieldAggregation viewFieldAggregation;
    private String businessEntityId;
    private String itemName;
    private String requestName;

    @Override
    public String toString() {
        // Null fields are skipped entirely, and requestName is never printed.
        return "MeasurementParameters: \n" +
                (viewFieldName == null ? "" : " field = " + StringUtils.rightPad(viewFieldName, 30)) +
                (viewFieldAggregation == null ? "" : " agg = " + StringUtils.rightPad(viewFieldAggregation.toString(), 5)) +
                (itemName == null ? "" : " item = " + StringUtils.rightPad(itemName, 30)) +
                (businessEntityId == null ? "" : " entity = " + businessEntityId);
    }
}
