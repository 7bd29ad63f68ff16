package org.evriren.trendz.dao.sql;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;

@Entity(name = "business_entity")
@Table(name = "business_entity")
@Data
public class BusinessEntityDto {
    /**
     * One shared static mapper serves every row.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Id
    private UUID id;
    @Column(name = "tenant_id")
    private UUID tenantId;
    @Column(name = "name")
    private String name;
    @Column(name = "json_value")
    private String rawJson;
    // The fields also get rows of their own, so they can be found by id or name.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "business_entity_id", referencedColumnName = "id")
    private List<BusinessEntityFieldDto> fields;

    public BusinessEntity toData() {
        try {
            // A null or malformed json_value fails here and surfaces as IllegalStateException
            // carrying the row id and raw text.
            return mapper.readValue(rawJson, BusinessEntity.class);
        } catch (IOException e) {
            throw new IllegalStateException("Could not deserialize Business Entity from DB: " + id + "  json: " + rawJson);
        }
    }

    /**
     * The entity id becomes the row key, so saving an entity with an existing id maps to the same
     * row; a null tenant or field list throws a NullPointerException, which is not caught here.
     */
    public static BusinessEntityDto from(TenantId tenantId, BusinessEntity entity) {
        try {
            String raw = mapper.writeValueAsString(entity);
            BusinessEntityDto dto = new BusinessEntityDto();
            dto.setId(entity.getId());
            dto.setTenantId(tenantId.getId());
            dto.setName(entity.getName());
            dto.setFields(entity.getFields().stream().map(BusinessEntityFieldDto::from).collect(Collectors.toList()));
            dto.setRawJson(raw);
            return dto;
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not serialize Business Entity to DTO: " + entity);
        }
    }
}
