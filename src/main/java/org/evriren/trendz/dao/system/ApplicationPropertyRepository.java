/*
 * Spring Data CRUD repository for property rows, keyed by the property's string key.
 */
package org.evriren.trendz.dao.system;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ApplicationPropertyRepository extends CrudRepository<ApplicationPropertyDto, String> {
}
