/*
 * Maps a row of the dataset_config table, with its view-field and runtime-filter child rows, to
 * and from the domain DatasetConfig. from flattens the domain's visible and hidden field lists
 * into one child list and converts each runtime filter. toData splits that child list back apart
 * and converts the filters. It also wraps the raw tenant UUID in a TenantId. The JWT token is not
 * a column, so toData always returns it as null.
 */
package org.evriren.trendz.dao.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.GenericGenerator;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.dao.view.ViewFieldDto;
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.ml.domain.DatasetConfig;

@Entity
@Table(name = "dataset_config")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DatasetConfigDto {

    /**
     * When the row is persisted, Hibernate fills this id from the named timestamp-based UUID
     * generator.
     */
    @Id
    @GenericGenerator(name = "timestampUuidGenerator", strategy = "org.evriren.trendz.dao.sql.TimeStampUUIDGenerator")
    @GeneratedValue(generator = "timestampUuidGenerator")
    @Column(name = "id")
    private UUID id;

    @Column(name = "max_points_count")
    private int maxPointsCount;

    @Column(name = "start_ts")
    private long startTs;

    @Column(name = "end_ts")
    private long endTs;

    /**
     * Kept as a plain UUID; toData wraps it in a TenantId and from unwraps it with getId.
     */
    @Column(name = "tenant_id")
    private UUID tenantId;

    @Column(name = "tz_name")
    private String tzName;

    @Column(name = "business_entity_id")
    private UUID businessEntityId;

    // Visible and hidden fields are stored together and split by the hidden flag
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @JoinColumn(name = "dataset_config_id")
    private List<ViewFieldDto> fields;

    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @JoinColumn(name = "dataset_config_id")
    private List<RuntimeFilterFieldDto> runtimeFilters;

    public DatasetConfig toData() {
        // A null child list, as on a freshly constructed instance, yields empty visible and hidden
        // lists. Each stream keeps the stored order within its own group.
        List<ViewField> fields = this.fields == null
                ? Collections.emptyList()
                : this.fields.stream().filter(field -> !field.isHidden()).map(ViewFieldDto::toData).collect(Collectors.toList());

        List<ViewField> hiddenFields = this.fields == null
                ? Collections.emptyList()
                : this.fields.stream().filter(ViewFieldDto::isHidden).map(ViewFieldDto::toData).collect(Collectors.toList());

        // Null runtime filters likewise become an empty list.
        List<RuntimeFilterField> runtimeFilters = this.runtimeFilters == null
                ? Collections.emptyList()
                : this.runtimeFilters.stream().map(RuntimeFilterFieldDto::toData).collect(Collectors.toList());

        // The result always has a null jwtToken because no token is stored here.
        return DatasetConfig.builder()
                .id(id)
                .fields(fields)
                .hiddenFields(hiddenFields)
                .runtimeFilters(runtimeFilters)
                .maxPointsCount(maxPointsCount)
                .startTs(startTs)
                .endTs(endTs)
                .tenantId(new TenantId(tenantId))
                .jwtToken(null)
                .tzName(tzName)
                .businessEntityId(businessEntityId)
                .build();
    }

    /**
     * The entity must have a non-null tenant, since its id is read unconditionally. A null field
     * list or a null hidden-field list is skipped, and null runtime filters become an empty list.
     */
    public static DatasetConfigDto from(DatasetConfig entity) {
        // Visible fields are added first, then hidden ones. For example, two visible fields and
        // one hidden field give the order v1, v2, h1. On load, which list a field goes back to
        // depends only on its ViewFieldDto hidden flag.
        List<ViewFieldDto> allFields = new ArrayList<>();
        if (entity.getFields() != null) {
            allFields.addAll(
                    entity.getFields().stream()
                            .map(field -> ViewFieldDto.from(null, field, null))
                            .collect(Collectors.toList())
            );
        }

        if (entity.getHiddenFields() != null) {
            allFields.addAll(
                    entity.getHiddenFields().stream()
                            .map(field -> ViewFieldDto.from(null, field, null))
                            .collect(Collectors.toList())
            );
        }

        // The domain id is copied as is; when it is null, the generator supplies one on persist.
        return DatasetConfigDto.builder()
                .id(entity.getId())
                .maxPointsCount(entity.getMaxPointsCount())
                .startTs(entity.getStartTs())
                .endTs(entity.getEndTs())
                .tenantId(entity.getTenantId().getId())
                .tzName(entity.getTzName())
                .businessEntityId(entity.getBusinessEntityId())
                .fields(allFields)
                .runtimeFilters(
                        entity.getRuntimeFilters() == null
                                ? Collections.emptyList()
                                : entity.getRuntimeFilters().stream().map(RuntimeFilterFieldDto::from).collect(Collectors.toList())
                )
                .build();
    }
}
