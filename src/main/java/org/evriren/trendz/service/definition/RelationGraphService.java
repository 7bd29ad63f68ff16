/*
 * Contract for building a tenant's relation graph of business entities, shaped by a view request.
 */
package org.evriren.trendz.service.definition;

import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.definition.entity.relation.RelationGraph;
import org.evriren.trendz.service.view.proto.ViewRequest;

public interface RelationGraphService {

    RelationGraph getRelationGraph(TenantId tenantId, ViewRequest viewRequest);

}
