package org.evriren.trendz.service.view;

import java.util.concurrent.TimeoutException;

import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.runtime.ViewReport;
import org.evriren.trendz.domain.runtime.ViewTask;

public interface ViewService {

    /**
     * Builds a view report, based on specified view configuration.
     */
    ViewReport buildView(ViewConfig viewConfig, TenantId tenantId, String jwtToken);

    /**
     * Same as {@link #buildView(ViewConfig, TenantId, String)},
     * except that method throws {@link TimeoutException} if view cannot be built in a given timeout
     */
    ViewReport buildViewWithTimeout(ViewConfig viewConfig, TenantId tenantId, String jwtToken, long timeout) throws TimeoutException;
    /**
     * Builds a view task, based on specified view configuration.
     * View task is always there in Cache. This is info that can be used for
     * initiators of method to track current task execution status
     *
     */
    ViewTask buildViewAsync(ViewConfig viewConfig, TenantId tenantId, String jwtToken);

    /**
     * Builds a view task, based on specified view configuration.
     * Same as {@link #buildViewAsync(ViewConfig, TenantId, String)}, but uses separate ExecutorService
     * for ML model data building tasks. Applicable for model building only
     *
     */
    ViewTask buildViewAsyncForModel(ViewConfig viewConfig, TenantId tenantId, String jwtToken);
}
