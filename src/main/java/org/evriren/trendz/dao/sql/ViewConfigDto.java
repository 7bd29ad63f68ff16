/*
 * Persists a ViewConfig as one view_config row that keeps the whole config as JSON text, with the
 * config id and tenant id stored as strings beside it; from builds a row by serializing, and
 * toData rebuilds the config by parsing that text back.
 */
package org.evriren.trendz.dao.sql;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;

@Entity
@Table(name = "view_config")
@Data
public class ViewConfigDto {
    private static final ObjectMapper mapper = new ObjectMapper();

    @Id
    private String id;
    @Column(name = "tenant_id")
    private String tenantId;
    @Column(name = "json_value")
    private String rawJson;

    public ViewConfig toData() {
        try {
            // A row whose stored JSON cannot be parsed fails here with an IllegalStateException
            // naming the row id.
            return mapper.readValue(rawJson, ViewConfig.class);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException("Could not deserialize View Config from DB: " + id + "  json: " + rawJson);
        }
    }

    public static ViewConfigDto from(TenantId tenantId, ViewConfig entity) {
        try {
            String raw = mapper.writeValueAsString(entity);
            ViewConfigDto dto = new ViewConfigDto();
            // The id comes from the config itself, so saving a config again targets the same row.
            dto.setId(entity.getId().toString());
            dto.setTenantId(tenantId.getId().toString());
            dto.setRawJson(raw);
            return dto;
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not serialize View Config to DTO: " + entity);
        }
    }
}
