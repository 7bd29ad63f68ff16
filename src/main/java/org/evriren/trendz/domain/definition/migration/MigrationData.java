/*
 * Lombok-built holder that bundles view collections, view configs and business entities for a
 * migration, with accessors, equals, a builder, and no-arg and all-args constructors.
 */
package org.evriren.trendz.domain.definition.migration;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.view.config.ViewCollection;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MigrationData {
    private List<ViewCollection> viewCollections;
    private List<ViewConfig> viewConfigs;
    private List<BusinessEntity> businessEntities;
}
