/*
 * Holds one cached telemetry series for an item and tenant: a start and end timestamp, metadata on
 * the field's type, aggregation and date bucketing, and the list of timestamped points. Lombok
 * generates accessors, equals, hashCode, the constructors and a builder. The copy constructor
 * rebuilds the point list while sharing every other field.
 */
package org.evriren.trendz.domain.cache;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CachedTelemetry {
    private UUID id;
    private UUID itemId;
    private UUID tenantId;
    private long uploadTime;
    private boolean calculatedField;
    private boolean stateField;
    private long startTs;
    private long endTs;
    private FieldType fieldType;
    private FieldAggregation fieldAggregation;
    private DateAggregationType dateAggregationType;
    private UUID businessEntityId;
    private UUID businessEntityFieldId;
    private String calculatedOrStateFunction;
    private List<CachedTelemetryPoint> points;

    /**
     * Assigns every non-list field by reference, so the copy and the source share those objects.
     */
    public CachedTelemetry(CachedTelemetry that) {
        this.id = that.id;
        this.itemId = that.itemId;
        this.tenantId = that.tenantId;
        this.uploadTime = that.uploadTime;
        this.calculatedField = that.calculatedField;
        this.stateField = that.stateField;
        this.startTs = that.startTs;
        this.endTs = that.endTs;
        this.fieldType = that.fieldType;
        this.fieldAggregation = that.fieldAggregation;
        this.dateAggregationType = that.dateAggregationType;
        this.businessEntityId = that.businessEntityId;
        this.businessEntityFieldId = that.businessEntityFieldId;
        this.calculatedOrStateFunction = that.calculatedOrStateFunction;
        // A null point list stays null rather than becoming empty. Each point is copied, so
        // editing the copy's points leaves the source's intact, but the point values themselves
        // are still shared.
        this.points = that.getPoints() == null ? null : that.getPoints().stream().map(CachedTelemetryPoint::new).collect(Collectors.toList());
    }
}
