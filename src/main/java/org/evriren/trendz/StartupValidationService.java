/*
 * Checks once at bean initialization that the stored "database_version" application property
 * equals the version compiled into this class. If the property is absent or differs, it logs the
 * error and throws, which aborts startup.
 */
package org.evriren.trendz;

import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.dao.system.ApplicationPropertyDao;
import org.evriren.trendz.domain.definition.ApplicationProperty;

@Service
public class StartupValidationService {
  private static final Logger log = LoggerFactory.getLogger(StartupValidationService.class);

  /**
   * Compared with String.equals, so the stored value must match exactly, with no trimming.
   */
  private static final String currentTrendzVersion = "1.10.1";

  @Autowired
  private ApplicationPropertyDao applicationPropertyDao;

  @PostConstruct
  public void validate() {
    try {
      Optional<ApplicationProperty> databaseVersionOpt = applicationPropertyDao.getPropertyByKey("database_version");
      if (!databaseVersionOpt.isPresent()) {
        throw new Exception("The version of database is not defined in application properties.");
      }
      ApplicationProperty databaseVersionProperty = databaseVersionOpt.get();
      String version = databaseVersionProperty.getValue();
      // Calling equals on the constant turns a null stored value into a mismatch instead of a
      // NullPointerException; a stored "1.10.0" yields "Expected: [1.10.1], actual [1.10.0]".
      if (!currentTrendzVersion.equals(version)) {
        throw new Exception("The version of database is NOT matching to Trendz version. Expected: [" + currentTrendzVersion + "], actual [" + version + "]");
      }
      log.info("The version of database is matching to Trendz version [" + version + "]");
    } catch (Exception e) {
      log.error("The startup validation is not passes, the system will be closed", e);
      // Fails the context refresh so that startup is aborted and the application stops.
      throw new IllegalStateException("The startup validation is not passes", e);
    }
  }
}
