/*
 * Persists each ScoredPoint of an anomaly as a row keyed by its time t together with the anomaly
 * id, through the ScoredPointAnomalyDtoId key class. Rows sort by t alone, and isNew tells Spring
 * Data to insert rather than merge on save.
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
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Entity
@Table(name = "scored_point_anomaly")
@IdClass(ScoredPointAnomalyDtoId.class)
public class ScoredPointAnomalyDto implements Comparable<ScoredPointAnomalyDto>, Persistable<ScoredPointAnomalyDtoId> {

    /**
     * t and anomalyId together form the key, so two points at the same t under the same anomaly
     * share one key.
     */
    @Id
    @Column(name = "t")
    private long t;

    /**
     * A boxed Double, so the score column may hold null.
     */
    @Column(name = "s")
    private Double s;

    @Id
    @Column(name = "anomaly_id")
    private UUID anomalyId;

    public ScoredPoint toData() {
        return new ScoredPoint(t, s);
    }

    public static ScoredPointAnomalyDto from(ScoredPoint entity, UUID anomalyId) {
        return ScoredPointAnomalyDto.builder().t(entity.getT()).s(entity.getS()).anomalyId(anomalyId).build();
    }

    /**
     * Orders only by t, so a list mixing anomalies sorts by time: t=5 comes before t=7 whatever
     * the anomaly ids. Long.compare avoids the overflow that subtracting two longs could cause.
     */
    @Override
    public int compareTo(ScoredPointAnomalyDto that) {
        return Long.compare(this.t, that.t);
    }

    @Override
    public ScoredPointAnomalyDtoId getId() {
        return new ScoredPointAnomalyDtoId(this.t, this.anomalyId);
    }

    @Override
    public boolean isNew() {
        // Always treated as new, so saving inserts instead of merging.
        return true;
    }
}
