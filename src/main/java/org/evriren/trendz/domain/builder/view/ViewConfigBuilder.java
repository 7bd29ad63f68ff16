/*
 * Mutable collector for a view definition. The constructor fixes id and tenant, and setters cover
 * name, type, caching, time range, timezone, date-picker range and row-click entity. Fields are
 * sorted into separate x-axis, y-axis and series lists, plus a list of filters.
 */
package org.evriren.trendz.domain.builder.view;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.definition.view.config.CacheSettings;
import org.evriren.trendz.domain.definition.view.config.ViewType;

@Getter
@Setter
public class ViewConfigBuilder {

    private UUID id;

    private TenantId tenantId;

    private String name;

    private ViewType viewType;

    private CacheSettings cacheSettings;

    private long startTs;

    private long endTs;

    private String tzName;

    private DatePickerRange datePickerRangeBy;

    private int datePickerRangeByAmount;

    private String rowClickEntityName;

    /**
     * All four lists start empty rather than null, so callers can iterate them even when nothing
     * was added.
     */
    private List<ViewFieldBuilder> beFields_xAxis = new ArrayList<>();

    private List<ViewFieldBuilder> beFields_yAxis = new ArrayList<>();

    private List<ViewFieldBuilder> beFields_Series = new ArrayList<>();

    private List<RuntimeFilterBuilder> filters = new ArrayList<>();

    public ViewConfigBuilder(UUID id, TenantId tenantId) {
        this.id = id;
        this.tenantId = tenantId;
    }

    /**
     * Each add method sets the item's tenant to this builder's tenant and then appends it, with no
     * duplicate check, so adding the same builder twice lists it twice.
     */
    public void add_xAxisField(ViewFieldBuilder viewFieldBuilder) {
        viewFieldBuilder.setTenantId(tenantId);
        beFields_xAxis.add(viewFieldBuilder);
    }

    public void add_yAxisField(ViewFieldBuilder viewFieldBuilder) {
        viewFieldBuilder.setTenantId(tenantId);
        beFields_yAxis.add(viewFieldBuilder);
    }

    public void addSeriesField(ViewFieldBuilder viewFieldBuilder) {
        viewFieldBuilder.setTenantId(tenantId);
        beFields_Series.add(viewFieldBuilder);
    }

    public void addFilter(RuntimeFilterBuilder filter) {
        filter.setTenantId(tenantId);
        filters.add(filter);
    }
}
