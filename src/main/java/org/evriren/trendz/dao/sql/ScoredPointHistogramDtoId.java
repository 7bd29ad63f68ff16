/*
 * Composite key of ScoredPointHistogramDto from its getId; Lombok supplies field-based equals and
 * hashCode over t and clusterInfoId.
 */
package org.evriren.trendz.dao.sql;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScoredPointHistogramDtoId implements Serializable {

    private long t;
    private UUID clusterInfoId;
}
