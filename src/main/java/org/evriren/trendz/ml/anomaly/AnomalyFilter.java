/*
 * Holds anomaly query criteria: id sets, a time range, a minimum score, paging and sorting. Lombok
 * @Data generates the accessors.
 */
package org.evriren.trendz.ml.anomaly;

import java.util.Set;
import java.util.UUID;

import lombok.Data;
import org.springframework.data.domain.Sort;

@Data
public class AnomalyFilter {
    private Set<UUID> itemIds;
    private Set<UUID> modelIds;
    private Set<UUID> taskIds;
    private Long startTs;
    private Long endTs;
    private Double minScore;
    private int page;
    private int size;
    private Sort.Direction sortDirection;
    private String sortField;
}
