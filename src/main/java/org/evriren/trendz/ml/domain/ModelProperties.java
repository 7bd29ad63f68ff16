/*
 * Lombok builder and data holder grouping a model's name, type, dataset config and ML properties
 * with a fromModelID UUID.
 */
package org.evriren.trendz.ml.domain;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class ModelProperties {
    private UUID fromModelID;
    private String name;
    private ModelType modelType;
    private DatasetConfig datasetConfig;
    private MlProperties mlProperties;
}
