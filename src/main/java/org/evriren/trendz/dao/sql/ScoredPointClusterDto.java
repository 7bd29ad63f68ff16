/*
 * Maps a ScoredPoint (time t, score s) to a scored_point_cluster row keyed by t plus
 * cluster_example_id; from adds the owning example id and toData returns only t and s.
 */
package org.evriren.trendz.dao.sql;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.domain.Persistable;
import org.evriren.trendz.ml.domain.ScoredPoint;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "scored_point_cluster")
@IdClass(ScoredPointClusterDtoId.class)
public class ScoredPointClusterDto implements Comparable<ScoredPointClusterDto>, Persistable<ScoredPointClusterDtoId> {

    /**
     * Key field; its name and type must match ScoredPointClusterDtoId, which the IdClass mapping
     * relies on.
     */
    @Id
    @Column(name = "t")
    private long t;
    @Column(name = "s")
    private Double s;
    @Id
    @Column(name = "cluster_example_id")
    private UUID clusterExampleId;

    public ScoredPoint toData() {
        return new ScoredPoint(t, s);
    }

    public static ScoredPointClusterDto from(ScoredPoint entity, UUID clusterExampleId) {
        return ScoredPointClusterDto.builder()
                .t(entity.getT())
                .s(entity.getS())
                .clusterExampleId(clusterExampleId)
                .build();
    }

    /**
     * Orders by t alone, so same-time points of different cluster examples compare as 0.
     */
    @Override
    public int compareTo(ScoredPointClusterDto that) {
        return Long.compare(this.t, that.t);
    }

    @Override
    public ScoredPointClusterDtoId getId() {
        return new ScoredPointClusterDtoId(t, clusterExampleId);
    }

    /**
     * Always true, so Spring Data save calls persist rather than merge; the key must be new.
     */
    @Override
    public boolean isNew() {
        return true;
    }
}
