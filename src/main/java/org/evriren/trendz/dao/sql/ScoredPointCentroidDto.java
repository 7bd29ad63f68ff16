/*
 * Maps a ScoredPoint (time t, score s) to a scored_point_centroid row keyed by t plus
 * cluster_info_id; from attaches the owning id and toData drops it again.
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
@Table(name = "scored_point_centroid")
@IdClass(ScoredPointCentroidDtoId.class)
public class ScoredPointCentroidDto implements Comparable<ScoredPointCentroidDto>, Persistable<ScoredPointCentroidDtoId> {

    /**
     * Key field; its name and type must match ScoredPointCentroidDtoId for the IdClass mapping to
     * resolve.
     */
    @Id
    @Column(name = "t")
    private long t;
    @Column(name = "s")
    private Double s;
    @Id
    @Column(name = "cluster_info_id")
    private UUID clusterInfoId;

    public ScoredPoint toData() {
        return new ScoredPoint(t, s);
    }

    public static ScoredPointCentroidDto from(ScoredPoint entity, UUID clusterInfoId) {
        return ScoredPointCentroidDto.builder()
                .t(entity.getT())
                .s(entity.getS())
                .clusterInfoId(clusterInfoId)
                .build();
    }

    /**
     * Orders by t alone, so same-time points of different cluster infos compare as 0.
     */
    @Override
    public int compareTo(ScoredPointCentroidDto that) {
        return Long.compare(this.t, that.t);
    }

    @Override
    public ScoredPointCentroidDtoId getId() {
        return new ScoredPointCentroidDtoId(t, clusterInfoId);
    }

    /**
     * Always true, so Spring Data save calls persist rather than merge; the key must not already
     * be stored.
     */
    @Override
    public boolean isNew() {
        return true;
    }
}
