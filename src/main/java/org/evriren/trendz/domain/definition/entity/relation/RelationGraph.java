/*
 * Holds a set of relation nodes and supports lookup by entity id and deep copying. getNodeById
 * scans the set linearly, returns the first node whose entity id matches, and returns null when
 * none does. The copy builds fresh nodes and rebuilds their adjacency, so changing the copy leaves
 * the original's nodes untouched.
 */
package org.evriren.trendz.domain.definition.entity.relation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class RelationGraph {

    private Set<RelationNode> nodes = new HashSet<>();

    public void addNode(RelationNode node) {
        nodes.add(node);
    }

    public RelationNode getNodeById(UUID id) {
        for (RelationNode node : nodes) {
            if (node.getEntityId().equals(id)) {
                return node;
            }
        }
        return null;
    }

    public RelationGraph copy() {
        // All copies are created first, keyed by entity id, so every edge target already has a
        // copy when edges are rebuilt.
        Map<UUID, RelationNode> nodesMap = new HashMap<>();
        for (RelationNode node : nodes) {
            nodesMap.put(node.getEntityId(), new RelationNode(node.getEntityId(), node.getEntityName()));
        }
        RelationGraph graphCopy = new RelationGraph();
        for (RelationNode node : nodes) {
            RelationNode copyNode = nodesMap.get(node.getEntityId());
            for (RelationNode rn : node.getAdjacentNodes().keySet()) {
                // The target is resolved to its copy by entity id, and the original edge value is
                // reused for the copy's edge.
                copyNode.addDestination(nodesMap.get(rn.getEntityId()), node.getAdjacentNodes().get(rn));
            }
            graphCopy.addNode(copyNode);
        }
        return graphCopy;
    }
}
