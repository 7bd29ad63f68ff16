/*
 * Stores a tenant's customization settings as one JSON text column keyed by tenant id. Conversion
 * in both directions goes through JsonUtils.
 */
package org.evriren.trendz.dao.customize;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.evriren.trendz.domain.customize.CustomizationData;
import org.evriren.trendz.tools.json.JsonUtils;

@Entity
@Table(name = "customization_data")
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CustomizationDataDto {

    @Id
    @Column(name = "tenant_id")
    private UUID tenantId;

    @Column(name = "json_data")
    private String jsonData;

    /**
     * The whole domain object, including its tenant id, is serialized into jsonData.
     */
    public static CustomizationDataDto from(CustomizationData entity) {
        return CustomizationDataDto.builder()
                .tenantId(entity.getTenantId())
                .jsonData(JsonUtils.toJson(entity))
                .build();
    }

    public CustomizationData toData() {
        CustomizationData data = JsonUtils.fromJson(jsonData, CustomizationData.class);
        // The column value replaces whatever tenant id the JSON carried, so the primary key
        // decides ownership.
        data.setTenantId(tenantId);
        return data;
    }

}
