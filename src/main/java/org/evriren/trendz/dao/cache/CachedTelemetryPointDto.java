/*
 * Maps one point of a cached series to the cached_telemetry_point table, keyed by timestamp plus
 * the owning cached_telemetry id. The value goes into one of three typed columns, chosen in from
 * by the series' field type. toData reads the value back by taking the first non-null column.
 * Every instance reports itself as new, so saving always inserts.
 */
package org.evriren.trendz.dao.cache;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.springframework.data.domain.Persistable;
import org.evriren.trendz.domain.cache.CachedTelemetryPoint;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.exception.TrendzInternalException;

@EqualsAndHashCode
@ToString
@Entity
@Table(name = "cached_telemetry_point")
@IdClass(CachedTelemetryPointDtoId.class)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CachedTelemetryPointDto implements Persistable<CachedTelemetryPointDtoId> {

    /**
     * ts and cachedTelemetryId together form the primary key, mirrored by
     * CachedTelemetryPointDtoId, so a series can hold at most one point per timestamp.
     */
    @Id
    @Column(name = "ts")
    private long ts;

    @Id
    @Column(name = "cached_telemetry_id")
    private UUID cachedTelemetryId;

    /**
     * Only one of the three value columns is set per row; the other two stay null.
     */
    @Column(name = "numeric_value")
    private Double numericValue;

    @Column(name = "string_value")
    private String stringValue;

    @Column(name = "boolean_value")
    private Boolean booleanValue;

    public CachedTelemetryPoint toData() {
        // The value is taken from the first non-null column, in the order numeric, string,
        // boolean. For example, numericValue null and stringValue "on" give "on". All three null
        // give a null value.
        Object value = null;
        value = value == null ? numericValue : value;
        value = value == null ? stringValue : value;
        value = value == null ? booleanValue : value;

        return CachedTelemetryPoint.builder()
                .ts(ts)
                .value(value)
                .build();
    }

    public static CachedTelemetryPointDto from(CachedTelemetryPoint entity, UUID cachedTelemetryId, FieldType fieldType) {
        CachedTelemetryPointDtoBuilder builder = builder()
                .ts(entity.getTs())
                .cachedTelemetryId(cachedTelemetryId);
        // Every failure, including the unsupported-type case and a null fieldType (switching on
        // null throws NullPointerException), is rethrown as TrendzInternalException with the value
        // and the type.
        try {
            switch(fieldType) {
                case DATE:
                case NUMERIC:
                    if (entity.getValue() != null) {
                        // Going through String.valueOf accepts any numeric or textual value: a
                        // Long 1700 becomes "1700" and then 1700.0, while "abc" throws
                        // NumberFormatException. A null value leaves the column null.
                        builder = builder.numericValue(Double.valueOf(String.valueOf(entity.getValue())));
                    }
                    break;
                case BOOLEAN:
                    // The cast fails for anything that is not a Boolean, such as the string
                    // "true".
                    builder = builder.booleanValue((Boolean) entity.getValue());
                    break;
                case STRING:
                case CALCULATED:
                case BLANK:
                    builder = builder.stringValue((String) entity.getValue());
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported Field Type: " + fieldType);
            }
        } catch(Exception e) {
            throw new TrendzInternalException("Can not create cache point value with: value = " + entity.getValue() + ", field type = " + fieldType, e);
        }

        return builder.build();
    }

    @Override
    public CachedTelemetryPointDtoId getId() {
        // A new key object is built on each call from the two key fields.
        return new CachedTelemetryPointDtoId(ts, cachedTelemetryId);
    }

    @Override
    public boolean isNew() {
        // Returning true makes Spring Data's save call persist directly, without first looking up
        // or merging a row with the same key.
        return true;
    }
}
