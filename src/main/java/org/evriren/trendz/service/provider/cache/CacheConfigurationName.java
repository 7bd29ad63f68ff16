/*
 * Names the application's caches, each constant carrying the string used as the cache's name. The
 * strings differ from the constant names: tenantInitStatusCacheName maps to
 * "tenantInitStatusCache", and subcustomerCacheName maps to "subcustomers". Lookups by cache name
 * must therefore use getValue rather than name() or valueOf.
 */
package org.evriren.trendz.service.provider.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum CacheConfigurationName {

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
  tenantCustomizationCacheName("tenantCustomizationCache"),
  subcustomerCacheName("subcustomers"),
  scriptLoggerCacheName("scriptLogger");

  private static final Logger log = LoggerFactory.getLogger(CacheConfigurationName.class);

  /**
   * This is the cache name string; Enum.valueOf matches constant names, not this value.
   */
  private final String value;

  CacheConfigurationName(String value) {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }
}
