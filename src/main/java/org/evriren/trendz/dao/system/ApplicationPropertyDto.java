/*
 * Maps an application property between its domain form and a row of trendz_system_property,
 * copying key and value both ways with no conversion.
 */
package org.evriren.trendz.dao.system;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.trendz.domain.definition.ApplicationProperty;

/**
 * Persisted application property; the key string is the primary key, so one row per key.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
@Entity
@Table(name = "trendz_system_property")
public class ApplicationPropertyDto {

    @Id
    @Column(name = "property_key")
    private String key;

    /**
     * The value is stored and returned as plain text; any typing is left to whoever reads it.
     */
    @Column(name = "property_value")
    private String value;

    public ApplicationProperty toData() {
        return new ApplicationProperty(key, value);
    }

    public static ApplicationPropertyDto from(ApplicationProperty entity) {
        return ApplicationPropertyDto.builder()
                .key(entity.getKey())
                .value(entity.getValue())
                .build();
    }

}
