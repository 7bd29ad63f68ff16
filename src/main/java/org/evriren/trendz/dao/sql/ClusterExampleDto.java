/*
 * JPA entity for the cluster_example table that links an example id to a cluster info id.
 */
package org.evriren.trendz.dao.sql;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Entity
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "cluster_example")
public class ClusterExampleDto {

    @Id
    @Column(name = "id")
    private UUID id;

    @Column(name = "cluster_info_id")
    private UUID clusterInfoId;

    /**
     * The example id becomes the primary key, so each example can be linked to only one cluster
     * info row.
     */
    public static ClusterExampleDto from(UUID exampleId, UUID clusterInfoDtoId) {
        ClusterExampleDto dto = new ClusterExampleDto();
        dto.setId(exampleId);
        dto.setClusterInfoId(clusterInfoDtoId);
        return dto;
    }
}
