/*
 * Spring Data CRUD repository for licence rows, keyed by the tenant's UUID.
 */
package org.evriren.trendz.dao.system;

import java.util.UUID;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TrendzLicenceKeyRepository extends CrudRepository<TrendzLicenceKeyDto, UUID> {
}
