package org.evriren.trendz.service.definition;

import java.util.List;

import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.InitStatus;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;

/**
 * Discovers the business entity model of a tenant from its EvriRen data.
 */
public interface TopologyDiscovery {

    /**
     * Progress is reported through initStatus. The jwtToken authorizes the data calls.
     */
    List<BusinessEntity> discoverTopology(DiscoverConfig discoverConfig, InitStatus initStatus, String jwtToken, TenantId tenantId);

}
