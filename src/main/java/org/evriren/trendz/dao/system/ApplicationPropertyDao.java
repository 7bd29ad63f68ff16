/*
 * Reads, saves and deletes application properties keyed by a string, converting between stored
 * rows and the domain ApplicationProperty on each call.
 */
package org.evriren.trendz.dao.system;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.ApplicationProperty;

@Service
public class ApplicationPropertyDao {

    private static final Logger log = LoggerFactory.getLogger(ApplicationPropertyDao.class);

    @Autowired
    private ApplicationPropertyRepository applicationPropertyRepository;

    /**
     * findAll returns an Iterable, so it is wrapped in a sequential stream to convert each row.
     */
    public List<ApplicationProperty> getAllProperties() {
        return StreamSupport.stream(applicationPropertyRepository.findAll().spliterator(), false)
                .map(ApplicationPropertyDto::toData)
                .collect(Collectors.toList());
    }

    /**
     * An absent key yields an empty Optional rather than an exception.
     */
    public Optional<ApplicationProperty> getPropertyByKey(String key) {
        return applicationPropertyRepository.findById(key).map(ApplicationPropertyDto::toData);
    }

    /**
     * The returned value comes from the row that save hands back, not from the argument.
     */
    public ApplicationProperty saveProperty(ApplicationProperty applicationProperty) {
        return applicationPropertyRepository.save(ApplicationPropertyDto.from(applicationProperty)).toData();
    }

    /**
     * Checking existence first means deleting an unknown key does nothing.
     */
    public void deleteProperty(String key) {
        if (applicationPropertyRepository.existsById(key)) {
            applicationPropertyRepository.deleteById(key);
        }
    }

}
