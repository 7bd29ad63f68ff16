// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data.relation;

/**
 * FROM follows relations from the root to the entities it points at, TO the other way round.
 */
public enum EntitySearchDirection {
    FROM,
    TO
}
