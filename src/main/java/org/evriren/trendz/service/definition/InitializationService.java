/*
 * Contract for reading, refreshing and building a tenant's initialization status, where building
 * the topology takes a discovery config and a JWT.
 */
package org.evriren.trendz.service.definition;

import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.InitStatus;

public interface InitializationService {
    InitStatus getInitStatus(TenantId tenantId);

    void refreshInitStatus(TenantId tenantId);

    InitStatus initTopology(TenantId tenantId, DiscoverConfig discoverConfig, String jwtToken);
}
