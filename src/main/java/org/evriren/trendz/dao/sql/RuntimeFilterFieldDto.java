/*
 * Stores one RuntimeFilterField per runtime_filter_field row as a JSON text column, keyed by the
 * field's viewFieldId. from serializes the object with a shared Jackson ObjectMapper and uses
 * viewFieldId as the key, and toData parses the column and writes the key back into viewFieldId.
 * Jackson failures in either direction become a TrendzInternalException naming the id or the
 * object.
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
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.exception.TrendzInternalException;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Entity
@Table(name = "runtime_filter_field")
public class RuntimeFilterFieldDto {

    /**
     * One static mapper serves every instance and both conversion directions.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Id
    @GenericGenerator(name = "timestampUuidGenerator", strategy = "org.evriren.trendz.dao.sql.TimeStampUUIDGenerator")
    @GeneratedValue(generator = "timestampUuidGenerator")
    @Column(name = "id")
    private UUID id;

    @Column(name = "json_value")
    private String rawJson;

    public RuntimeFilterField toData() {
        try {
            RuntimeFilterField data = mapper.readValue(rawJson, RuntimeFilterField.class);
            // The row key is written after parsing, so it replaces any viewFieldId found in the
            // stored JSON.
            data.setViewFieldId(id);
            return data;
        } catch (IOException e) {
            throw new TrendzInternalException("Could not deserialize Runtime Filter Field from DB: " + id + "  json: " + rawJson, e);
        }
    }

    public static RuntimeFilterFieldDto from(RuntimeFilterField entity) {
        try {
            String raw = mapper.writeValueAsString(entity);
            // viewFieldId doubles as the primary key, so two fields with the same viewFieldId map
            // to one row.
            return RuntimeFilterFieldDto.builder().id(entity.getViewFieldId()).rawJson(raw).build();
        } catch (JsonProcessingException e) {
            throw new TrendzInternalException("Could not serialize Runtime Filter Field to DTO: " + entity, e);
        }
    }
}
