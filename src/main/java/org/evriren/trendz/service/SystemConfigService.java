/*
 * Reads the admin login and password from application properties and decodes each with
 * DataEncryptor before returning both in a TrendzSystemConfigs.
 */
package org.evriren.trendz.service;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.TrendzSystemConfigs;
import org.evriren.trendz.security.DataEncryptor;
import org.evriren.trendz.service.definition.ApplicationPropertyService;

@Service
@Slf4j
public class SystemConfigService {

    private static final String APP_PROPERTY_ADMIN_LOGIN = "Admin Login";
    private static final String APP_PROPERTY_ADMIN_PASSWORD = "Admin Password";

    @Autowired
    private ApplicationPropertyService applicationPropertyService;

    @Autowired
    private DataEncryptor dataEncryptor;

    public TrendzSystemConfigs provideSystemConfigs() {
        // Each property is looked up and decoded on its own. A missing property becomes null in
        // the result, with no error, and decodeData is not called for it.
        String adminLogin = applicationPropertyService.getProperty(APP_PROPERTY_ADMIN_LOGIN)
                .map(dataEncryptor::decodeData)
                .orElse(null);

        String adminPassword = applicationPropertyService.getProperty(APP_PROPERTY_ADMIN_PASSWORD)
                .map(dataEncryptor::decodeData)
                .orElse(null);

        return TrendzSystemConfigs.builder()
                .adminLogin(adminLogin)
                .adminPassword(adminPassword)
                .build();
    }
}
