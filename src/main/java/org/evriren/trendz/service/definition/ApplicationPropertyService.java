/*
 * Thin service over the application property DAO. It lists, reads, writes and deletes key-value
 * properties, and reading returns only the value string.
 */
package org.evriren.trendz.service.definition;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.dao.system.ApplicationPropertyDao;
import org.evriren.trendz.domain.definition.ApplicationProperty;

@Service
public class ApplicationPropertyService {

    private static final Logger log = LoggerFactory.getLogger(ApplicationPropertyService.class);

    @Autowired
    private ApplicationPropertyDao applicationPropertyDao;

    public List<ApplicationProperty> getAllProperties() {
        return applicationPropertyDao.getAllProperties();
    }

    public Optional<String> getProperty(String key) {
        // A null key returns empty without reaching the DAO, so callers can pass a possibly
        // missing key directly.
        if (key == null) {
            return Optional.empty();
        }
        return applicationPropertyDao.getPropertyByKey(key)
                .map(ApplicationProperty::getValue);
    }

    public void setProperty(String key, String value) {
        // Each call wraps the pair in a new ApplicationProperty and hands it to the DAO's save.
        applicationPropertyDao.saveProperty(new ApplicationProperty(key, value));
    }

    public void deleteProperty (String key) {
        applicationPropertyDao.deleteProperty(key);
    }

}
