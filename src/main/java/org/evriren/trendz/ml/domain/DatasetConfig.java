/*
 * Lombok-generated mutable holder that selects a dataset by view fields, hidden fields and runtime
 * filters, bounded by a start and end timestamp and timezone name, and scoped to a tenant and
 * business entity.
 */
package org.evriren.trendz.ml.domain;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.domain.definition.view.config.ViewField;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DatasetConfig {
    private UUID id;
    private List<ViewField> fields;
    private List<ViewField> hiddenFields;
    private List<RuntimeFilterField> runtimeFilters;
    /**
     * Primitive, so it is 0 when the builder or no-args constructor leaves it unset.
     */
    private int maxPointsCount;
    private long startTs;
    private long endTs;
    private String tzName;
    private UUID businessEntityId;
    private TenantId tenantId;
    private String jwtToken;
}
