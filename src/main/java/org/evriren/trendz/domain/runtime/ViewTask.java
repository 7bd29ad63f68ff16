/*
 * Holds the state of one view task for a tenant: creation, finish and last-update times, finish
 * and cancel flags with a reason, measurements, a request trace and the resulting ViewReport.
 * Lombok generates accessors, equals/hashCode, both constructors and a builder.
 */
package org.evriren.trendz.domain.runtime;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.measurement.MeasuredTaskType;
import org.evriren.trendz.domain.measurement.MeasurementInfo;
import org.evriren.trendz.domain.measurement.RequestTrace;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ViewTask {

    private UUID id;
    private TenantId tenantId;

    private long createdAt;
    private long finishedAt;
    private long lastUpdateAt;

    private boolean finished;
    private boolean canceled;
    private String cancelReason;

    /**
     * Measurements are grouped by task type, each key mapping to a list of MeasurementInfo
     * entries.
     */
    private Map<MeasuredTaskType, List<MeasurementInfo>> requestMeasurement;
    private RequestTrace trace;

    private ViewReport result;
}
