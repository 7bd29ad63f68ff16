package org.evriren.trendz.domain.definition.entity.relation;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named link from a business entity to the related business entity.
 */
@Data
@NoArgsConstructor
public class Relation {
    private UUID relatedEntityId;
    private String name;
    private boolean enabled;

    /**
     * JSON for query is always read as TbRelationQuery.
     */
    @JsonDeserialize(as = TbRelationQuery.class)
    private RelationQuery query;

    /**
     * The same relation seen from its related entity, pointing back at the given entity id.
     */
    public Relation revert(UUID entityId) {
        Relation reverted = new Relation();
        reverted.setRelatedEntityId(entityId);
        reverted.setName(name);
        reverted.setEnabled(enabled);
        // Throws NullPointerException when there is no query. Only the direction flips; the name,
        // enabled flag, type and distance carry over.
        reverted.setQuery(query.revert());
        return reverted;
    }
}
