/*
 * JPA entity for the anomaly table that converts to and from the domain Anomaly. from copies every
 * stored field from a domain object, and toData rebuilds one from the columns. isNew returning
 * true makes Spring Data persist instead of merge on save, so each save is treated as an insert of
 * a new row.
 */
package org.evriren.trendz.dao.sql;

import java.util.Collections;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.domain.Persistable;
import org.evriren.trendz.ml.domain.Anomaly;

@Entity
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "anomaly")
public class AnomalyDto implements Persistable<UUID> {

    @Id
    @Column(name = "id")
    private UUID id;

    @Column(name = "item_id")
    private UUID itemId;

    @Column(name = "item_name")
    private String itemName;

    @Column(name = "start_ts")
    private long startTs;

    @Column(name = "end_ts")
    private long endTs;

    @Column(name = "cluster_id")
    private long clusterId;

    @Column(name = "score")
    private double score;

    @Column(name = "score_index")
    private int scoreIndex;

    @Column(name = "model_id")
    private UUID modelId;

    @Column(name = "task_id")
    private UUID taskId;

    @Override
    public boolean isNew() {
        return true;
    }

    /**
     * The ninth constructor argument has no column here, so it is always rebuilt as an empty list
     * and is not carried through storage.
     */
    public Anomaly toData() {
        return new Anomaly(id, itemId, itemName, startTs, endTs, clusterId, score, scoreIndex, Collections.emptyList(), modelId, taskId);
    }

    /**
     * The list field of the domain Anomaly is not copied, because this entity has no column to
     * hold it.
     */
    public static AnomalyDto from(Anomaly entity) {
        return builder()
                .id(entity.getId())
                .itemId(entity.getItemId())
                .itemName(entity.getItemName())
                .startTs(entity.getStartTs())
                .endTs(entity.getEndTs())
                .clusterId(entity.getClusterId())
                .score(entity.getScore())
                .scoreIndex(entity.getScoreIndex())
                .modelId(entity.getModelId())
                .taskId(entity.getTaskId())
                .build();
    }
}
