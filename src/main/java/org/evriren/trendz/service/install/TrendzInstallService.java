/*
 * Runs a one-shot install or upgrade under the "install" profile and then shuts the Spring
 * application down. In upgrade mode the only accepted starting version is "1.0.0", for which
 * nothing is done, and any other value fails. Otherwise it opens one connection, creates the
 * entity schema and writes a schema version on that same connection. Any error is logged and
 * rethrown as an IllegalStateException, and the context is exited whether the run succeeds or
 * fails.
 */
package org.evriren.trendz.service.install;

import java.sql.Connection;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("install")
public class TrendzInstallService {

    private static final Logger log = LoggerFactory.getLogger(TrendzInstallService.class);

    @Value("${install.upgrade:false}")
    private Boolean isUpgrade;

    @Value("${install.upgrade.from_version:1.0.0}")
    private String upgradeFromVersion;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private EntityDatabaseSchemaService entityDatabaseSchemaService;

    @Autowired
    private DataSource dataSource;

    public void performInstall() {
        try {
            if (isUpgrade) {
                log.info("Starting Trendz Upgrade from version {} ...", upgradeFromVersion);
                switch (upgradeFromVersion) {
                    case "1.0.0":
                        log.info("Nothing to upgrade.");
                        break;
                    default:
                        throw new RuntimeException("Unable to upgrade Trendz, unsupported fromVersion: " + upgradeFromVersion);
                }
            } else {
                log.info("Starting Trendz Installation...");

                log.info("Installing DataBase schema for entities...");
                // The connection is closed by try-with-resources after both calls, even when
                // writing the version fails.
                try (Connection connection = dataSource.getConnection()) {
                    entityDatabaseSchemaService.createDatabaseSchema(connection);
                    // The version that StartupValidationService expects on the server's start.
                    entityDatabaseSchemaService.writeDatabaseVersion(connection, "1.10.1");
                }

                log.info("Installation finished successfully!");
            }

        } catch (Exception e) {
            log.error("Unexpected error during Trendz installation!", e);
            // The unchecked exception lets the caller see the failure, and the finally block still
            // runs before it propagates.
            throw new IllegalStateException("Unexpected error during Trendz installation!", e);
        } finally {
            // This exit happens on success and on failure, so the process stops instead of staying
            // up as a server.
            SpringApplication.exit(context);
        }
    }

}
