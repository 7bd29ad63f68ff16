/*
 * Maps a business entity field to a table row and back. from copies id, name and entity id into
 * their own columns and serializes the whole field with Jackson into json_value. toData rebuilds
 * the field from that JSON alone, so the separate columns serve lookups and never feed the result.
 */
package org.evriren.trendz.dao.sql;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;

/**
 * One field of a business entity, stored as JSON with its id, name and entity id in their own
 * columns so fields can be found without loading the entity.
 */
@Entity
@Table(name = "business_entity_field")
@Data
public class BusinessEntityFieldDto {

    /**
     * One mapper with default settings is shared by every instance and thread; Jackson's
     * ObjectMapper is thread-safe once configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Id
    @Column(name = "id")
    private UUID id;

    @Column(name = "name")
    private String name;

    @Column(name = "business_entity_id")
    private UUID businessEntityId;

    @Column(name = "json_value")
    private String rawJson;

    public BusinessEntityField toData() {
        try {
            // Only rawJson is read here, so a change made to the id or name columns alone does not
            // show in the returned field.
            return mapper.readValue(rawJson, BusinessEntityField.class);
        } catch (IOException e) {
            // Malformed JSON ends here, with the row id and the raw text in the message.
            throw new IllegalStateException("Could not deserialize Business Entity Field from DB: " + id + "  json: " + rawJson);
        }
    }

    public static BusinessEntityFieldDto from(BusinessEntityField entity) {
        try {
            BusinessEntityFieldDto dto = new BusinessEntityFieldDto();
            dto.setId(entity.getId());
            dto.setName(entity.getName());
            dto.setBusinessEntityId(entity.getBusinessEntityId());
            // The JSON holds every serialized property of the field, id and name included, so
            // those values are stored twice.
            dto.setRawJson(mapper.writeValueAsString(entity));
            return dto;
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not serialize Business Entity Field to DTO: " + entity);
        }
    }
}
