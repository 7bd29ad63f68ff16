/*
 * Loads, stores and removes one licence key per tenant, using the tenant id as the row key.
 */
package org.evriren.trendz.dao.system;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.subscription.TrendzLicenceKey;

@Service
public class TrendzLicenceKeyDao {

    private static final Logger log = LoggerFactory.getLogger(TrendzLicenceKeyDao.class);

    @Autowired
    private TrendzLicenceKeyRepository trendzLicenceKeyRepository;

    public Optional<TrendzLicenceKey> getLicenceData(UUID tenantId) {
        return trendzLicenceKeyRepository.findById(tenantId).map(TrendzLicenceKeyDto::toData);
    }

    /**
     * Saving for a tenant that already has a row replaces its content, since the tenant id is the
     * key.
     */
    public void setLicenceData(TrendzLicenceKey trendzLicenceKey) {
        trendzLicenceKeyRepository.save(TrendzLicenceKeyDto.from(trendzLicenceKey));
    }

    /**
     * No existence check is made, so a missing tenant is handled however deleteById handles it.
     */
    public void deleteLicenceData(UUID tenantId) {
        trendzLicenceKeyRepository.deleteById(tenantId);
    }

}
