/*
 * Maps a row of the cluster_info table to and from the domain ClusterInfo. toData rebuilds a
 * ClusterInfo from the stored columns and example rows. from builds a row from a ClusterInfo plus
 * the id of its owning cluster model, creating one ClusterExampleDto per example key. The model id
 * is stored on the row but is not passed back into the ClusterInfo that toData builds.
 */
package org.evriren.trendz.dao.sql;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.val;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.evriren.trendz.ml.domain.ClusterInfo;
import org.evriren.trendz.ml.domain.ScoredPoint;

@Entity
@Table(name = "cluster_info")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ClusterInfoDto {
    @Id
    @Column(name = "id")
    private UUID id;

    @Column(name = "cluster_id")
    private long clusterId;

    @Column(name = "segments_count")
    private int segmentsCount;

    @Column(name = "segments_percent")
    private int segmentsPercent;

    @Column(name = "duration_ms")
    private long durationMs;

    @Column(name = "min_score")
    private double minScore;

    @Column(name = "max_score")
    private double maxScore;

    /**
     * With cascade ALL, saving or deleting this row also saves or deletes its example rows.
     * SUBSELECT fetching loads the examples for every ClusterInfoDto in a result set with one
     * extra query, not one query per row.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "cluster_info_id", referencedColumnName = "id")
    @Fetch(FetchMode.SUBSELECT)
    private List<ClusterExampleDto> clusterExamples;

    @Column(name = "cluster_model_id")
    private UUID clusterModelId;

    public ClusterInfo toData() {
        // Only example ids are stored here; their points are left empty
        Map<UUID, List<ScoredPoint>> mappedClusterExamples = new HashMap<>();
        // The list is null on an instance made by the no-arg constructor; the map then stays empty
        // instead of throwing.
        if (clusterExamples != null) {
            // Examples sharing an id collapse into a single map key, so three rows with two
            // distinct ids give a map of size two.
            clusterExamples.forEach(clusterExampleDto -> mappedClusterExamples.put(clusterExampleDto.getId(), Collections.emptyList()));
        }

        return ClusterInfo.builder()
                .id(id)
                .clusterId(clusterId)
                .segmentsCount(segmentsCount)
                .segmentsPercent(segmentsPercent)
                .durationMs(durationMs)
                .minScore(minScore)
                .maxScore(maxScore)
                .clusterExamples(mappedClusterExamples)
                .build();
    }

    public static ClusterInfoDto from(ClusterInfo entity, UUID clusterModelId) {
        val dto = new ClusterInfoDto();

        // The id must be set before the examples are built, because each ClusterExampleDto.from
        // call reads dto.getId() as its parent link.
        dto.setId(entity.getId());
        dto.setClusterId(entity.getClusterId());
        dto.setSegmentsCount(entity.getSegmentsCount());
        dto.setSegmentsPercent(entity.getSegmentsPercent());
        dto.setDurationMs(entity.getDurationMs());
        dto.setMinScore(entity.getMinScore());
        dto.setMaxScore(entity.getMaxScore());
        // This expects a non-null example map on the entity. Only the keys are kept, so any scored
        // points held in the values are not stored.
        dto.setClusterExamples(entity.getClusterExamples().keySet().stream().map(exampleId -> ClusterExampleDto.from(exampleId, dto.getId())).collect(Collectors.toList()));
        dto.setClusterModelId(clusterModelId);

        return dto;
    }
}
