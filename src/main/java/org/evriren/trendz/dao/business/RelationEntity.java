/*
 * Persists a business entity relation as a row whose composite key holds the source entity,
 * related entity, name and direction, with the relation's query stored as JSON text. The from
 * method turns a domain Relation into a row by serializing the query with a shared ObjectMapper.
 * The toData method reverses this and always reads the stored query back as TbRelationQuery.
 */
package org.evriren.trendz.dao.business;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.UUID;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;

import org.evriren.trendz.domain.definition.entity.relation.Relation;
import org.evriren.trendz.domain.definition.entity.relation.RelationQuery;
import org.evriren.trendz.domain.definition.entity.relation.TbRelationQuery;
import org.evriren.trendz.exception.TrendzInternalException;

@Data
@Entity(name = "relation")
@Table(name = "relation")
public class RelationEntity {

    @Transient
    private static final ObjectMapper mapper = new ObjectMapper();

    @EmbeddedId
    private RelationId relationId;
    private boolean enabled;

    @JsonDeserialize(as = TbRelationQuery.class)
    private String query;

    /**
     * Direction is not copied into the Relation directly; it lives in the key and comes back
     * through the deserialized query.
     */
    public Relation toData() {
        Relation relation = new Relation();
        relation.setRelatedEntityId(relationId.getRelatedEntityId());
        relation.setName(relationId.getName());
        relation.setEnabled(enabled);
        try {
            relation.setQuery(mapper.readValue(query, TbRelationQuery.class));
            return relation;
        } catch (IOException e) {
            throw new TrendzInternalException("Could not deserialize Relation query from DB: " + relationId +
                    "  json: " + query, e);
        }
    }

    public static RelationEntity from(UUID beId, Relation entity) {
        RelationEntity relationEntity = new RelationEntity();
        // The key includes the query's direction, so relations that differ only in direction get
        // distinct keys.
        RelationId relationId = RelationId.builder()
                .from(beId)
                .relatedEntityId(entity.getRelatedEntityId())
                .name(entity.getName())
                .direction(getDirection(entity.getQuery()))
                .build();
        relationEntity.setRelationId(relationId);
        relationEntity.setEnabled(entity.isEnabled());
        try {
            String sQuery = mapper.writeValueAsString(entity.getQuery());
            relationEntity.setQuery(sQuery);
            return relationEntity;
        } catch (JsonProcessingException e) {
            throw new TrendzInternalException("Could not serialize Business Entity query to DTO: " + entity, e);
        }
    }

    /**
     * Returns the enum name for a TbRelationQuery and an empty string for any other query type,
     * including null, because instanceof is false for null.
     */
    private static String getDirection(RelationQuery query) {
        if (query instanceof TbRelationQuery) {
            return ((TbRelationQuery) query).getDirection().name();
        } else {
            return "";
        }
    }
}
