/*
 * Stores each tenant's licence key encrypted through the DAO and decrypts it on read. It checks a
 * key by starting a licence client with that key and the configured instance data file, then
 * stopping the client again. provideLicenceInfo chains the two: it loads the tenant's key and
 * validates it.
 */
package org.evriren.trendz.subscription;

import java.text.SimpleDateFormat;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.evriren.license.client.TbLicenseClient;
import org.evriren.license.shared.exception.LicenseException;
import org.evriren.trendz.dao.system.TrendzLicenceKeyDao;
import org.evriren.trendz.security.DataEncryptor;

/**
 * Licence keys per tenant, stored encrypted; a key is valid when the licence client accepts it.
 */
@Service
public class LicenceService {

    private static final Logger log = LoggerFactory.getLogger(LicenceService.class);

    @Autowired
    private TrendzLicenceKeyDao trendzLicenceKeyDao;

    @Autowired
    private DataEncryptor dataEncryptor;

    @Value("${license.instance_data_file}")
    private String instanceDataFilePath;

    /**
     * Returns null when the tenant has no stored key; validateLicenceKey treats that as invalid.
     */
    public TrendzLicenceKey provideLicenceKey(UUID tenantId) {
        return trendzLicenceKeyDao.getLicenceData(tenantId)
                .map(key -> new TrendzLicenceKey(key.getTenantId(), dataEncryptor.decodeData(key.getLicenceKey())))
                .orElse(null);
    }

    public void setupLicenceKey(TrendzLicenceKey licenceKey) {
        // Only the encoded form reaches the DAO; provideLicenceKey decodes it again.
        trendzLicenceKeyDao.setLicenceData(new TrendzLicenceKey(licenceKey.getTenantId(), dataEncryptor.encodeData(licenceKey.getLicenceKey())));
    }

    public boolean validateLicenceKey(TrendzLicenceKey licenceKey) {
        // Null or blank keys fail at once, without building a client.
        if (licenceKey == null || StringUtils.isBlank(licenceKey.getLicenceKey())) {
            return false;
        }
        // The listener lambda can only record into an effectively final holder. A failure reported
        // there, and not thrown, is checked after the client is stopped.
        AtomicReference<LicenseException> error = new AtomicReference<>();
        TbLicenseClient client = null;
        try {
            // The build date is parsed with the "yyyy-MM-dd" pattern; if the text does not match,
            // the ParseException falls into the catch below and the key counts as invalid.
            client = TbLicenseClient.builder()
                    .listener((c, e) -> error.set(e))
                    .licenseSecret(licenceKey.getLicenceKey())
                    .licenseDataFilePath(instanceDataFilePath)
                    .releaseDate(new SimpleDateFormat("yyyy-MM-dd").parse(Version.PROJECT_BUILD_DATE).getTime())
                    .build();
            client.init();
        } catch (Exception e) {
            // Any exception from building or starting the client makes the key invalid, and only
            // its message is logged.
            log.warn("Licence key of tenant {} is not valid: {}", licenceKey.getTenantId(), e.getMessage());
            return false;
        } finally {
            // The client is stopped whether init succeeded or threw, but only if the builder
            // produced one.
            if (client != null) {
                client.stop();
            }
        }
        if (error.get() != null) {
            log.warn("Licence key of tenant {} is not valid: {}", licenceKey.getTenantId(), error.get().getMessage());
            return false;
        }
        return true;
    }

    public TrendzLicenceInfo provideLicenceInfo(UUID tenantId) {
        // A tenant without a stored key gets isValid false.
        return TrendzLicenceInfo.builder()
                .isValid(validateLicenceKey(provideLicenceKey(tenantId)))
                .build();
    }

}
