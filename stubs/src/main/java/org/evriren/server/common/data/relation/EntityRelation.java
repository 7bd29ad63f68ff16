// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data.relation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.server.common.data.id.EntityId;

/**
 * A relation of the given type from one entity to another, as /api/relations returns it.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class EntityRelation {
    private EntityId from;
    private EntityId to;
    private String type;
}
