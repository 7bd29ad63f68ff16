/*
 * Maps a clustering model between the ClusterModel domain object and the cluster_model table. The
 * model row points to its ML properties and dataset config rows through ml_properties_id and
 * dataset_config_id. Each cluster info row points back through cluster_model_id. from and toData
 * copy scalar fields straight across and convert each nested part with its own DTO, keeping a
 * missing properties or config as null.
 */
package org.evriren.trendz.dao.sql;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.GenericGenerator;
import org.evriren.trendz.domain.definition.view.config.DateAggregationUnit;
import org.evriren.trendz.ml.domain.ClusterModel;
import org.evriren.trendz.ml.domain.ModelStatus;
import org.evriren.trendz.ml.domain.ModelType;

/**
 * JPA entity for a clustering model; its ML properties, dataset config and cluster infos are
 * saved, loaded and deleted with it. Scored points are stored apart by ModelDao.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "cluster_model")
public class ClusterModelDto {

    /**
     * The timestamp generator keeps an id already present on the object and only makes a new
     * time-based UUID when it is null, so an id copied in by from survives saving.
     */
    @Id
    @GenericGenerator(name = "timestampUuidGenerator", strategy = "org.evriren.trendz.dao.sql.TimeStampUUIDGenerator")
    @GeneratedValue(generator = "timestampUuidGenerator")
    @Column(name = "id")
    private UUID id;

    @Column(name = "tenant_id")
    private UUID tenantId;

    @Column(name = "name")
    private String name;

    /**
     * Primitive long: an unset creation time is 0, not null.
     */
    @Column(name = "create_ts")
    private long createTs;

    /**
     * Stored as the constant's name, so renaming a ModelStatus constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private ModelStatus status;

    /**
     * Also stored by constant name, with the same renaming rule as status.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private ModelType type;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ml_properties_id", referencedColumnName = "id")
    private MlPropertiesDto properties;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "dataset_config_id", referencedColumnName = "id")
    private DatasetConfigDto datasetConfig;

    /**
     * SUBSELECT loads the clusters for every model returned by one query in a single second query,
     * instead of one query per model.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @JoinColumn(name = "cluster_model_id", referencedColumnName = "id")
    private List<ClusterInfoDto> clusters;

    @Column(name = "autodiscover_job_id")
    private UUID autodiscoverJobId;

    @Column(name = "autodiscover_enabled")
    private boolean autodiscoverEnabled;

    /**
     * Together with unitCount this gives a period as a count of calendar units, for example DAY
     * with unitCount 7.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "unit")
    private DateAggregationUnit unit;

    /**
     * Boxed Integer, so an absent count stays null rather than becoming 0.
     */
    @Column(name = "unit_count")
    private Integer unitCount;

    /**
     * Cluster infos come back without their scored points; a missing list gives an empty one.
     */
    public ClusterModel toData() {
        // For example, a row with a null properties link and two cluster rows gives a model with
        // null properties and two ClusterInfo objects, each built by ClusterInfoDto.toData.
        return ClusterModel.builder()
                .id(id)
                .tenantId(tenantId)
                .name(name)
                .createTs(createTs)
                .status(status)
                .type(type)
                .properties(properties == null ? null : properties.toData())
                .datasetConfig(datasetConfig == null ? null : datasetConfig.toData())
                .clusters(clusters == null
                        ? Collections.emptyList()
                        : clusters.stream().map(ClusterInfoDto::toData).collect(Collectors.toList()))
                .autodiscoverJobId(autodiscoverJobId)
                .autodiscoverEnabled(autodiscoverEnabled)
                .unit(unit)
                .unitCount(unitCount)
                .build();
    }

    /**
     * The cluster infos must already carry their ids, since each is linked to this model by id.
     */
    public static ClusterModelDto from(ClusterModel entity) {
        // Each cluster info receives entity.getId() as its owning model id. A null cluster list
        // becomes an empty list, the same as in toData.
        return ClusterModelDto.builder()
                .id(entity.getId())
                .tenantId(entity.getTenantId())
                .name(entity.getName())
                .createTs(entity.getCreateTs())
                .status(entity.getStatus())
                .type(entity.getType())
                .properties(entity.getProperties() == null ? null : MlPropertiesDto.from(entity.getProperties()))
                .datasetConfig(entity.getDatasetConfig() == null ? null : DatasetConfigDto.from(entity.getDatasetConfig()))
                .clusters(entity.getClusters() == null
                        ? Collections.emptyList()
                        : entity.getClusters().stream().map(c -> ClusterInfoDto.from(c, entity.getId())).collect(Collectors.toList()))
                .autodiscoverJobId(entity.getAutodiscoverJobId())
                .autodiscoverEnabled(entity.isAutodiscoverEnabled())
                .unit(entity.getUnit())
                .unitCount(entity.getUnitCount())
                .build();
    }
}
