/*
 * Pairs an entity data query with the business entity it belongs to, along with a started flag
 * that begins false and a single-count latch. FilteredEntityDataTransformer creates these and
 * queues them on the view context.
 */
package org.evriren.trendz.service.provider.tb3;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityDataQuery;

@Data
public class FilterOptionTask {
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final CountDownLatch latch = new CountDownLatch(1);
    private final EntityDataQuery query;
    private final BusinessEntity businessEntity;

    public FilterOptionTask(EntityDataQuery query, BusinessEntity businessEntity) {
        this.query = query;
        this.businessEntity = businessEntity;
    }
}
