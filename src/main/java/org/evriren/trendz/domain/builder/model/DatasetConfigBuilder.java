/*
 * Mutable collector of dataset parameters: the constructor fixes id, tenant and token, setters
 * fill the time range and point limit, and fields and filters are appended before
 * DatasetConfigBuilderFactory turns it into a DatasetConfig.
 */
package org.evriren.trendz.domain.builder.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.builder.view.RuntimeFilterBuilder;
import org.evriren.trendz.domain.builder.view.ViewFieldBuilder;

@Setter
@Getter
public class DatasetConfigBuilder {

    private UUID id;

    private TenantId tenantId;

    private String jwtToken;

    private long startTs;

    private long endTs;

    private int maxPointsCount;

    private List<ViewFieldBuilder> beFields = new ArrayList<>();

    private List<RuntimeFilterBuilder> filters = new ArrayList<>();

    public DatasetConfigBuilder(UUID id, TenantId tenantId, String jwtToken) {
        this.id = id;
        this.tenantId = tenantId;
        this.jwtToken = jwtToken;
    }

    /**
     * The builder's tenant is written onto each field as it is added, so a later setTenantId on
     * this builder leaves fields and filters added earlier with the old tenant.
     */
    public void addField(ViewFieldBuilder viewFieldBuilder) {
        viewFieldBuilder.setTenantId(tenantId);
        beFields.add(viewFieldBuilder);
    }

    public void addFilter(RuntimeFilterBuilder filter) {
        filter.setTenantId(tenantId);
        filters.add(filter);
    }
}
