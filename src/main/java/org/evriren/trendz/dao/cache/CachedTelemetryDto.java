/*
 * Maps one row of the cached_telemetry table and converts it to and from the CachedTelemetry
 * domain object. The row describes a cached series keyed by item, tenant and business-entity field
 * over the range startTs to endTs. toData and from copy the same fourteen columns one by one, so a
 * column added here must be added to both methods and to the domain builder, or it is silently
 * dropped in one direction. The series' points are not held in this row; toData returns an empty
 * list for the caller to fill.
 */
package org.evriren.trendz.dao.cache;

import java.util.ArrayList;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.hibernate.annotations.GenericGenerator;
import org.evriren.trendz.domain.cache.CachedTelemetry;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;

@Entity
@Table(name = "cached_telemetry")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CachedTelemetryDto {

    /**
     * The id is filled by the Hibernate generator registered as timestampUuidGenerator when the
     * row is persisted, so an instance built without an id can still be saved.
     */
    @Id
    @GenericGenerator(name = "timestampUuidGenerator", strategy = "org.evriren.trendz.dao.sql.TimeStampUUIDGenerator")
    @GeneratedValue(generator = "timestampUuidGenerator")
    @Column(name = "id")
    private UUID id;

    @Column(name = "item_id")
    private UUID itemId;

    @Column(name = "tenant_id")
    private UUID tenantId;

    /**
     * This and the other long and boolean columns are primitives, so an unset value is stored as 0
     * or false rather than NULL.
     */
    @Column(name = "upload_time")
    private long uploadTime;

    @Column(name = "calculated_field")
    private boolean calculatedField;

    @Column(name = "state_field")
    private boolean stateField;

    @Column(name = "start_ts")
    private long startTs;

    @Column(name = "end_ts")
    private long endTs;

    /**
     * Enums are stored by constant name, so renaming a FieldType, FieldAggregation or
     * DateAggregationType constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "field_type")
    private FieldType fieldType;

    @Enumerated(EnumType.STRING)
    @Column(name = "field_aggregation")
    private FieldAggregation fieldAggregation;

    @Enumerated(EnumType.STRING)
    @Column(name = "date_aggregation_type")
    private DateAggregationType dateAggregationType;

    @Column(name = "business_entity_id")
    private UUID businessEntityId;

    @Column(name = "business_entity_field_id")
    private UUID businessEntityFieldId;

    /**
     * The Java name differs from the column: calculatedOrStateFunction is read from and written to
     * the column named function.
     */
    @Column(name = "function")
    private String calculatedOrStateFunction;

    /**
     * Every column is copied, and points starts as a new, empty, mutable list because the points
     * live in the cached_telemetry_point table, not in this row.
     */
    public CachedTelemetry toData() {
        return CachedTelemetry.builder()
                .id(this.id)
                .itemId(this.itemId)
                .tenantId(this.tenantId)
                .uploadTime(this.uploadTime)
                .calculatedField(this.calculatedField)
                .stateField(this.stateField)
                .startTs(this.startTs)
                .endTs(this.endTs)
                .fieldType(this.fieldType)
                .fieldAggregation(this.fieldAggregation)
                .dateAggregationType(this.dateAggregationType)
                .businessEntityId(this.businessEntityId)
                .businessEntityFieldId(this.businessEntityFieldId)
                .calculatedOrStateFunction(this.calculatedOrStateFunction)
                .points(new ArrayList<>())
                .build();
    }

    /**
     * This is the reverse of toData: any points on the domain object are not copied because this
     * entity has no column for them, and a null id is left for the generator to fill.
     */
    public static CachedTelemetryDto from(CachedTelemetry entity) {
        return builder()
                .id(entity.getId())
                .itemId(entity.getItemId())
                .tenantId(entity.getTenantId())
                .uploadTime(entity.getUploadTime())
                .calculatedField(entity.isCalculatedField())
                .stateField(entity.isStateField())
                .startTs(entity.getStartTs())
                .endTs(entity.getEndTs())
                .fieldType(entity.getFieldType())
                .fieldAggregation(entity.getFieldAggregation())
                .dateAggregationType(entity.getDateAggregationType())
                .businessEntityId(entity.getBusinessEntityId())
                .businessEntityFieldId(entity.getBusinessEntityFieldId())
                .calculatedOrStateFunction(entity.getCalculatedOrStateFunction())
                .build();
    }
}
