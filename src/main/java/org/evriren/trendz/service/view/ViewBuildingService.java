/*
 * Contract that builds a ViewReport asynchronously as a Mono from a view config, a task, the
 * tenant, a JWT token and an already prepared MeasurementReport.
 */
package org.evriren.trendz.service.view;

import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.measurement.MeasurementReport;
import org.evriren.trendz.domain.runtime.ViewReport;
import org.evriren.trendz.domain.runtime.ViewTask;

import reactor.core.publisher.Mono;

public interface ViewBuildingService {

    Mono<ViewReport> buildView(ViewConfig viewConfig, ViewTask viewTask, TenantId tenantId, String jwtToken, MeasurementReport prepared);

}
