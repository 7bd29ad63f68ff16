package org.evriren.trendz.ml.domain;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A model's summary for lists, without its properties, dataset and clusters.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModelLite {

    /**
     * Enough to list and pick a model; load the full model for its settings and clusters.
     */
    private UUID id;
    private String name;
    private long createTs;
    private ModelType type;
    private ModelStatus status;
    private UUID businessEntityId;

}
