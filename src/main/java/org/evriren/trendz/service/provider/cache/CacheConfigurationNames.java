package org.evriren.trendz.service.provider.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logical cache names; getValue is the key the cache configuration is looked up by, so changing a
 * value detaches it from its settings.
 */
public enum CacheConfigurationNames {

  apiCallsCacheName("apiCalls"),
  viewTasksCacheName("viewTasks"),
  viewTasksStatusCacheName("viewTasksStatus"),
  tasksCacheName("tasks"),
  viewReportsCacheName("viewReports"),
  beTopologyCacheName ("beTopology"),
  businessEntitiesCacheName("businessEntities"),
  businessEntityFieldsCacheName ("businessEntityFields"),
  tenantInitStatusCacheName("tenantInitStatusCache"),
  tenantLoadStatusCacheName("tenantLoadStatusCache"),
  tenantCustomizationCacheName("tenantCustomizationCache");

  private static final Logger log = LoggerFactory.getLogger(CacheConfigurationNames.class);

  private final String value;

  CacheConfigurationNames(String value) {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }
}
