/*
 * Reads and writes a tenant's customization settings, converting between the domain object and its
 * stored row. There is at most one row per tenant.
 */
package org.evriren.trendz.dao.customize;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.customize.CustomizationData;

@Service
public class CustomizationDao {

    private static final Logger log = LoggerFactory.getLogger(CustomizationDao.class);

    @Autowired
    private CustomizationRepository customizationRepository;

    /**
     * The tenant id is the primary key, so a tenant with no saved settings gets an empty Optional.
     */
    public Optional<CustomizationData> getCustomizationData(UUID tenantId) {
        return customizationRepository
                .findById(tenantId)
                .map(CustomizationDataDto::toData);
    }

    /**
     * save inserts a new row or replaces the existing one for the same tenant id, so repeated
     * calls keep a single row per tenant.
     */
    public void setupCustomizationData(CustomizationData customizationData) {
        CustomizationDataDto dto = CustomizationDataDto.from(customizationData);
        customizationRepository.save(dto);
    }

}
