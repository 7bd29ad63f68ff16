/*
 * Builds a graph whose nodes are a tenant's business entities and whose edges are their enabled
 * relations, linked in both directions. If a view request names additional entity ids, the graph
 * is limited to those ids plus the entities of the request's fields. Otherwise it covers every
 * entity of the tenant. Both paths end in the same private builder, which takes the entity list
 * and the set of ids that relations may point to.
 */
package org.evriren.trendz.service.definition;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.relation.Relation;
import org.evriren.trendz.domain.definition.entity.relation.RelationGraph;
import org.evriren.trendz.domain.definition.entity.relation.RelationNode;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.service.view.proto.ViewRequest;

@Service
public class RelationGraphServiceImpl implements RelationGraphService {

    @Autowired
    private BusinessEntityService businessEntityService;

    @Override
    public RelationGraph getRelationGraph(TenantId tenantId, ViewRequest viewRequest) {
        // Non-empty additional ids select the restricted graph. The field entity ids are added
        // into this same set, so the set obtained from the request grows.
        Set<UUID> affectedIds = viewRequest.getAdditionalEntityIds();
        if (!affectedIds.isEmpty()) {
            Set<UUID> requestedEntityIds = viewRequest.getFields().stream().map(ViewField::getBusinessEntityId).collect(Collectors.toSet());
            affectedIds.addAll(requestedEntityIds);
            // Entities whose ids are not in the set are dropped; for example, ids {A, B} out of A,
            // B and C leave C out, along with any relation pointing to it.
            List<BusinessEntity> entities = businessEntityService.getAllEntities(tenantId).stream().filter(be -> affectedIds.contains(be.getId())).collect(Collectors.toList());
            return getRelationGraph(entities, affectedIds);
        } else {
            return getRelationGraph(tenantId);
        }
    }

    private RelationGraph getRelationGraph(TenantId tenantId) {
        List<BusinessEntity> entities = businessEntityService.getAllEntities(tenantId);
        Set<UUID> entityIds = entities.stream().map(BusinessEntity::getId).collect(Collectors.toSet());
        return getRelationGraph(entities, entityIds);
    }

    private RelationGraph getRelationGraph(List<BusinessEntity> entities, Set<UUID> allowableEntityIds) {
        // Collectors.toMap throws IllegalStateException if two entities share an id.
        Map<UUID, RelationNode> nodeMap = entities.stream().collect(Collectors.toMap(BusinessEntity::getId, e -> new RelationNode(e.getId(), e.getName())));
        RelationGraph graph = new RelationGraph();
        for (BusinessEntity entity : entities) {
            RelationNode node = nodeMap.get(entity.getId());
            if (CollectionUtils.isNotEmpty(entity.getRelations())) {
                for (Relation relation : entity.getRelations().stream().filter(Relation::isEnabled).collect(Collectors.toList())) {
                    // Relations whose target is outside the allowed set are skipped.
                    if (allowableEntityIds.contains(relation.getRelatedEntityId())) {
                        RelationNode relatedNode = nodeMap.get(relation.getRelatedEntityId());
                        // link both ways so the graph can be walked from either end
                        node.addDestination(relatedNode, relation);
                        relatedNode.addDestination(node, relation.revert(entity.getId()));
                    }
                }
            }
            // Each entity becomes a node even when it has no relations, so isolated entities still
            // appear in the graph.
            graph.addNode(node);
        }
        return graph;
    }
}
