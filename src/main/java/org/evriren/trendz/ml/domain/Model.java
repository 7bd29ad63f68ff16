/*
 * Read access to a model's identity, tenant, status, type, ML properties and dataset config; only
 * id and tenant id can be set.
 */
package org.evriren.trendz.ml.domain;

import java.util.UUID;

public interface Model {

    UUID getId();
    void setId(UUID id);
    UUID getTenantId();
    void setTenantId(UUID tenantId);
    String getName();
    ModelStatus getStatus();
    MlProperties getProperties();
    ModelType getType();
    DatasetConfig getDatasetConfig();

}
