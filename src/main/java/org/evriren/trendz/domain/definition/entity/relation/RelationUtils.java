/*
 * Dijkstra-style shortest-path search over RelationNode graphs, used to pick a root entity and to
 * find the intermediate entities needed to connect a chosen set. Both public queries run one
 * search from each candidate on a separate copy of the graph, then read the shortestPath of every
 * other entity on that copy. Edge weights come from each relation's query distance.
 */
package org.evriren.trendz.domain.definition.entity.relation;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.evriren.trendz.exception.TrendzInternalException;

public class RelationUtils {

    private static final Logger log = LoggerFactory.getLogger(RelationUtils.class);

    /**
     * Returns the ids that lie on a shortest path between the given entities (and the root) but
     * are not in entityIds. Example: for entities A and C with path A-B-C, the search from A gives
     * C the path [A, B], so the result is {A, B, C} minus {A, C}, which is {B}.
     */
    public static Set<UUID> findMissedNodes(RelationGraph graph, Set<UUID> entityIds, UUID rootId) {
        // With fewer than two entities there is no pair to connect, so nothing is reported missing
        // even when a root is given.
        if (entityIds.size() < 2) {
            return Collections.emptySet();
        }

        // Copied so that adding the root leaves the caller's set unchanged.
        Set<UUID> originalIds = Sets.newHashSet(entityIds);
        if (rootId != null) {
            originalIds.add(rootId);
        }

        Set<UUID> requiredEntityIds = new HashSet<>();

        for (UUID entityId : originalIds) {
            requiredEntityIds.add(entityId);

            // Each search gets its own copy because it overwrites distance and path on the nodes.
            RelationGraph tmpGraph = graph.copy();
            RelationNode potentialRoot = tmpGraph.getNodeById(entityId);

            calculateShortestPathFromSource(potentialRoot);

            for (UUID otherEntityId : originalIds) {
                if (otherEntityId != entityId) {
                    tmpGraph.getNodeById(otherEntityId).getShortestPath()
                            .forEach(rn -> requiredEntityIds.add(rn.getEntityId()));

                }
            }
        }
        if (rootId != null) {
            requiredEntityIds.add(rootId);
        }

        // Guava returns an unmodifiable view backed by both sets, not a new set; a root that is
        // not in entityIds is part of the result.
        return Sets.difference(requiredEntityIds, entityIds);
    }

    /**
     * Chooses the entity whose shortest paths to all the others have the fewest total hops.
     * Example: for the line A-B-C, the sums are A=1+2=3, B=1+1=2 and C=2+1=3, so B is chosen.
     */
    public static UUID findDefaultRoot(RelationGraph graph, Set<UUID> entityIds) {
        // A single entity is its own root; an empty set skips the loop and throws below.
        if (entityIds.size() == 1) {
            return entityIds.iterator().next();
        }

        int minDistanceSum = Integer.MAX_VALUE;
        UUID minDistanceEntityId = null;

        for (UUID currentEntity : entityIds) {
            RelationGraph tmpGraph = graph.copy();
            RelationNode nodeAsRoot = tmpGraph.getNodeById(currentEntity);

            calculateShortestPathFromSource(nodeAsRoot);

            int distanceSum = 0;
            for (UUID anotherEntity : entityIds) {
                if (currentEntity.equals(anotherEntity)) {
                    continue;
                }
                RelationNode node = tmpGraph.getNodeById(anotherEntity);
                // Path size counts hops; it does not add up edge weights.
                int distance = node.getShortestPath().size();
                distanceSum += distance;
            }

            // Strict less-than keeps the earliest entity, in set iteration order, when sums tie.
            if (distanceSum < minDistanceSum) {
                minDistanceSum = distanceSum;
                minDistanceEntityId = currentEntity;
            }
        }

        // Reached when entityIds is empty.
        if (minDistanceEntityId == null) {
            throw new TrendzInternalException("Can not find node with minimal distance sum.");
        }

        return minDistanceEntityId;
    }

    /**
     * Dijkstra's algorithm: it repeatedly settles the unsettled node with the lowest distance and
     * relaxes that node's edges, writing distance and path into the nodes. Other nodes are
     * expected to start at MAX_VALUE, since only strictly shorter distances are recorded.
     */
    public static void calculateShortestPathFromSource(RelationNode source) {
        source.setDistance(0);

        Set<RelationNode> settledNodes = new HashSet<>();
        Set<RelationNode> unsettledNodes = new HashSet<>();

        unsettledNodes.add(source);

        // The loop ends once every node reachable from the source is settled; nodes that cannot be
        // reached are never touched.
        while (unsettledNodes.size() != 0) {
            RelationNode currentNode = getLowestDistanceNode(unsettledNodes);
            unsettledNodes.remove(currentNode); //устанавливаем ноду с наименьшим расстоянием от рута

            //перебираем всех соседей ноды
            for (Map.Entry<RelationNode, Relation> adjacencyPair: currentNode.getAdjacentNodes().entrySet()) {
                RelationNode adjacentNode = adjacencyPair.getKey();
                Relation relation = adjacencyPair.getValue();

                //если мы не сетлили соседа - задаем ему дистанцию и добавляем в очередь на обработку
                if (!settledNodes.contains(adjacentNode)) {
                    calculateMinimumDistance(adjacentNode, relation.getQuery().getDistance(), currentNode);
                    unsettledNodes.add(adjacentNode);
                }
            }

            //текущая нода сетлена (перебрана)
            settledNodes.add(currentNode);
        }
    }

    /**
     * Linear scan over the unsettled set; when distances are equal, the first node met in hash
     * order wins.
     */
    private static RelationNode getLowestDistanceNode(Set<RelationNode> unsettledNodes) {
        RelationNode lowestDistanceNode = null;
        int lowestDistance = Integer.MAX_VALUE;
        for (RelationNode node: unsettledNodes) {
            int nodeDistance = node.getDistance();
            if (nodeDistance < lowestDistance) {
                lowestDistance = nodeDistance;
                lowestDistanceNode = node;
            }
        }
        return lowestDistanceNode;
    }

    /**
     * Relaxes one edge. Example: a source at distance 2 with path [R], an edge of weight 3 and a
     * node at 7 leave the node at 5 with path [R, source].
     */
    private static void calculateMinimumDistance(RelationNode evaluationNode,
                                                 Integer edgeWeight, RelationNode sourceNode) {
        Integer sourceDistance = sourceNode.getDistance();
        if (sourceDistance + edgeWeight < evaluationNode.getDistance()) {
            evaluationNode.setDistance(sourceDistance + edgeWeight);
            // A new list, so the source's own path is never changed through this node.
            LinkedList<RelationNode> shortestPath = new LinkedList<>(sourceNode.getShortestPath());
            shortestPath.add(sourceNode);
            evaluationNode.setShortestPath(shortestPath);
        }
    }
}
