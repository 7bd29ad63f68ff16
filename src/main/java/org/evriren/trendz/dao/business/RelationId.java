package org.evriren.trendz.dao.business;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of a relation row: the owning business entity, the related one, the relation name and its
 * direction.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Embeddable
public class RelationId implements Serializable {

    /**
     * Mapped to from_id rather than from, since FROM is a reserved SQL word.
     */
    @Column(name = "from_id")
    private UUID from;

    /**
     * Together with from, name and direction this forms the key, so two entities can share several
     * relations that differ by name or direction.
     */
    @Column(name = "related_entity_id")
    private UUID relatedEntityId;

    @Column(name = "name")
    private String name;

    @Column(name = "direction")
    private String direction;

}
