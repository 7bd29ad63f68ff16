/*
 * Maps a ScoredPoint (time t, score s) to a scored_point_histogram row keyed by t plus
 * cluster_info_id; from adds the owning cluster info id and toData strips it.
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
@Table(name = "scored_point_histogram")
@IdClass(ScoredPointHistogramDtoId.class)
public class ScoredPointHistogramDto implements Comparable<ScoredPointHistogramDto>, Persistable<ScoredPointHistogramDtoId> {

    /**
     * Key field; its name and type must match ScoredPointHistogramDtoId so the IdClass mapping can
     * bind them.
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

    public static ScoredPointHistogramDto from(ScoredPoint entity, UUID clusterInfoId) {
        return ScoredPointHistogramDto.builder()
                .t(entity.getT())
                .s(entity.getS())
                .clusterInfoId(clusterInfoId)
                .build();
    }

    /**
     * Orders by t alone, so same-time points of different cluster infos compare as 0.
     */
    @Override
    public int compareTo(ScoredPointHistogramDto that) {
        return Long.compare(this.t, that.t);
    }

    @Override
    public ScoredPointHistogramDtoId getId() {
        return new ScoredPointHistogramDtoId(t, clusterInfoId);
    }

    /**
     * Always true, so Spring Data save calls persist rather than merge; the key must be new.
     */
    @Override
    public boolean isNew() {
        return true;
    }
}
