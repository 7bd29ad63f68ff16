/*
 * Stores an MlProperties object in the ml_properties table as one JSON text column next to its
 * UUID key. from serializes the object with a shared Jackson ObjectMapper and copies its id into
 * the key, and toData parses the column back and puts the row key onto the result. Jackson
 * failures in either direction become a TrendzInternalException that carries the id or the object,
 * plus the JSON when reading.
 */
package org.evriren.trendz.dao.sql;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.hibernate.annotations.GenericGenerator;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.ml.domain.MlProperties;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Entity
@Table(name = "ml_properties")
public class MlPropertiesDto {

    /**
     * A single static mapper serves every instance and both directions; it is never reconfigured
     * after creation here.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Hibernate calls the generator class named in the annotation when it needs a value for this
     * key.
     */
    @Id
    @GenericGenerator(name = "timestampUuidGenerator", strategy = "org.evriren.trendz.dao.sql.TimeStampUUIDGenerator")
    @GeneratedValue(generator = "timestampUuidGenerator")
    @Column(name = "id")
    private UUID id;

    @Column(name = "json_value")
    private String rawJson;

    public MlProperties toData() {
        try {
            MlProperties data = mapper.readValue(rawJson, MlProperties.class);
            // The id is set after parsing, so the row key replaces any id the JSON itself carried:
            // stored JSON holding id A in row B comes back with id B.
            data.setId(id);
            return data;
        } catch (IOException e) {
            throw new TrendzInternalException("Could not deserialize ML Properties from DB: " + id + "  json: " + rawJson, e);
        }
    }

    public static MlPropertiesDto from(MlProperties entity) {
        try {
            String raw = mapper.writeValueAsString(entity);
            // The entity's id becomes the row key, so toData on the stored row hands the same id
            // back.
            return MlPropertiesDto.builder().id(entity.getId()).rawJson(raw).build();
        } catch (JsonProcessingException e) {
            throw new TrendzInternalException("Could not serialize ML Properties to DTO: " + entity, e);
        }
    }
}
