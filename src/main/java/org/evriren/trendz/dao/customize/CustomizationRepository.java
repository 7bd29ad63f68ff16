/*
 * Spring Data CRUD access to customization rows keyed by tenant id, with no extra queries.
 */
package org.evriren.trendz.dao.customize;

import java.util.UUID;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CustomizationRepository extends CrudRepository<CustomizationDataDto, UUID> {
}
