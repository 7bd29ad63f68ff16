/*
 * Creates and upgrades the SQL entity schema by running SQL script files read from a configurable
 * data directory, and is active only under the install profile. createDatabaseSchema runs the
 * table script and then the index script. upgradeDatabase picks an upgrade script directory from
 * the version being upgraded from; for 1.6.0 it first reads business entities and view configs
 * through the migrator, then runs the update script, then saves those records through the
 * repositories. launchScript opens a fresh JDBC connection for each script, using the configured
 * datasource URL and credentials.
 */
package org.evriren.trendz.service.install;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.evriren.trendz.dao.BusinessEntityRepository;
import org.evriren.trendz.dao.ViewConfigRepository;
import org.evriren.trendz.dao.sql.BusinessEntityDto;
import org.evriren.trendz.dao.sql.ViewConfigDto;

@Service
@Profile("install")
public class SqlEntityDatabaseSchemaService implements EntityDatabaseSchemaService {

    private static final Logger log = LoggerFactory.getLogger(SqlEntityDatabaseSchemaService.class);
    private static final String SQL_DIR = "sql";
    private static final String UPGRADE_DIR = "upgrade";
    private static final String schemaSql = "schema-entities.sql";

    private static final String schemaIdxSql = "schema-entities-idx.sql";

    private static final String schemaUpdateSql = "schema_update.sql";

    @Value("${spring.datasource.url}")
    private String dbUrl;

    @Value("${spring.datasource.username}")
    private String dbUserName;

    @Value("${spring.datasource.password}")
    private String dbPassword;

    /**
     * Defaults to an empty string, and Paths.get skips an empty first segment, so the scripts then
     * resolve relative to the working directory, e.g. "sql/schema-entities.sql".
     */
    @Value("${install.data_dir:}")
    private String dataDir;

    @Autowired
    private BusinessEntityRepository businessEntityRepository;

    @Autowired
    private ViewConfigRepository viewConfigRepository;

    @Autowired
    private HsqlToPostgresMigrator migrator;

    @Override
    public void createDatabaseSchema() throws Exception {

        log.info("Installing SQL DataBase schema part: " + schemaSql);
        Path schemaFile = Paths.get(dataDir, SQL_DIR, schemaSql);
        launchScript(schemaFile);

        // The index script runs only after the table script returns; an exception from the first
        // script leaves the method before the second one starts.
        log.info("Installing SQL DataBase schema indexes part: " + schemaIdxSql);
        Path schemaIdxFile = Paths.get(dataDir, SQL_DIR, schemaIdxSql);
        launchScript(schemaIdxFile);
    }

    @Override
    public void upgradeDatabase(String fromVersion) {

        // A switch on a String throws NullPointerException for a null fromVersion. A version
        // matching no case, and "1.8.0", run nothing and go straight to the final log line.
        switch (fromVersion) {
            case "1.6.0":
                try {
                    log.info("Starting update db......");
                    // The migration data is read before the update script runs and saved after it,
                    // so the records go through the repositories into the updated schema.
                    HsqlMigrationData migrationData = migrator.getMigrationData();

                    List<BusinessEntityDto> businessEntities = migrationData.getBusinessEntities();
                    List<ViewConfigDto> viewConfigs = migrationData.getViewConfigs();

                    log.info("Start DB migration, in hsqldb found [{}] business entities and [{}] view configs",
                            businessEntities.size(), viewConfigs.size());

                    // With dataDir "/data" this resolves to /data/upgrade/1.6.0/schema_update.sql,
                    // so each version keeps its own script directory.
                    Path schemaUpdateFile = Paths.get(dataDir, UPGRADE_DIR, fromVersion, schemaUpdateSql);
                    launchScript(schemaUpdateFile);

                    businessEntityRepository.saveAll(businessEntities);
                    viewConfigRepository.saveAll(viewConfigs);

                    log.info("DB migration finish!");
                } catch (Exception e) {
                    log.error("Error during upgrading the database!", e);
                    throw new IllegalStateException("Error during upgrading the database!", e);
                }
                break;
            case "1.7.0":
                try {
                    log.info("Starting update db......");

                    Path schemaUpdateFile = Paths.get(dataDir, UPGRADE_DIR, fromVersion, schemaUpdateSql);
                    launchScript(schemaUpdateFile);

                    log.info("DB schema update finish!");
                } catch (Exception e) {
                    log.error("Error during upgrading the database!", e);
                    throw new IllegalStateException("Error during upgrading the database!", e);
                }
                break;
            case "1.8.0":
                break;
        }

        log.info("Upgrade finish!");
    }


    /**
     * Reads the whole file as UTF-8 and hands it to one Statement.execute call, so whether a file
     * can hold several statements depends on the JDBC driver; try-with-resources closes the
     * connection after each script.
     */
    private void launchScript(Path pathToFile) throws SQLException, IOException {
        try (Connection conn = DriverManager.getConnection(dbUrl, dbUserName, dbPassword)) {
            String sql = new String(Files.readAllBytes(pathToFile), StandardCharsets.UTF_8);
            conn.createStatement().execute(sql);
        }
    }

}
