/*
 * Vertex for a shortest-path search over entity relations. Each node holds its outgoing edges,
 * keyed by neighbour, plus a distance and a path that a search writes into it.
 * RelationUtils.calculateShortestPathFromSource sets the source's distance to 0 and fills in each
 * reached node's distance and path. Because the results live on the nodes, RelationUtils runs each
 * search on graph.copy().
 */
package org.evriren.trendz.domain.definition.entity.relation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.ToString;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * shortestPath and adjacentNodes are left out of toString because neighbours can point back to
 * this node, and printing them could recurse without end.
 */
@ToString(exclude = {"shortestPath", "adjacentNodes"})
public class RelationNode {

    private UUID entityId;
    private String entityName;
    // MAX_VALUE marks a node not yet reached, so the strict less-than check on any real path
    // distance replaces it.
    private int distance = Integer.MAX_VALUE;

    // Nodes from the source up to, but not including, this node, in order; findDefaultRoot uses
    // its size as the hop count.
    private List<RelationNode> shortestPath = new LinkedList<>();

    // Outgoing edges, from each neighbour to the relation that links them; keys compare by entity
    // id, so put replaces any existing edge to the same entity.
    private Map<RelationNode, Relation> adjacentNodes = new HashMap<>();

    public RelationNode(UUID entityId, String name) {
        this.entityId = entityId;
        this.entityName = name;
    }

    public void addDestination(RelationNode destination, Relation relation) {
        adjacentNodes.put(destination, relation);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RelationNode that = (RelationNode) o;

        // Identity is the entity id alone, so name, distance and edges have no effect on map or
        // set lookups.
        return new EqualsBuilder().append(entityId, that.entityId).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(entityId).toHashCode();
    }

    public UUID getEntityId() {
        return entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public int getDistance() {
        return distance;
    }

    public List<RelationNode> getShortestPath() {
        return shortestPath;
    }

    public Map<RelationNode, Relation> getAdjacentNodes() {
        return adjacentNodes;
    }

    public void setEntityId(UUID entityId) {
        this.entityId = entityId;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setShortestPath(List<RelationNode> shortestPath) {
        this.shortestPath = shortestPath;
    }

    public void setAdjacentNodes(Map<RelationNode, Relation> adjacentNodes) {
        this.adjacentNodes = adjacentNodes;
    }
}
