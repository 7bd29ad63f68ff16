/*
 * Installs and upgrades the relational schema for entities from SQL script files under a
 * configured data directory, and only under the install profile. createDatabaseSchema runs the
 * schema, index and initial-data scripts in that order; upgradeDatabase runs the schema_update
 * script for one source version, then any data migration for that version, and for most versions
 * empties the cached telemetry tables. The stored schema version is one row in
 * trendz_system_property, read by readDatabaseVersion and written by writeDatabaseVersion, which
 * upgradeDatabase does not call itself. Each script is sent as one string to a single JDBC
 * statement execution.
 */
package org.evriren.trendz.service.install;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("install")
public class EntityDatabaseSchemaService {

    private static final Logger log = LoggerFactory.getLogger(EntityDatabaseSchemaService.class);
    private static final String SQL_DIR = "sql";
    private static final String UPGRADE_DIR = "upgrade";

    private static final String schemaSql = "schema-entities.sql";
    private static final String schemaIdxSql = "schema-entities-idx.sql";
    private static final String initialDataSql = "initial-data.sql";
    private static final String schemaUpdateSql = "schema_update.sql";

    /**
     * Root of all script paths: dataDir/sql/<script> for installs and
     * dataDir/upgrade/<version>/schema_update.sql for upgrades.
     */
    @Value("${install.data_dir:}")
    private String dataDir;

    /**
     * Indexes need the tables and initial data needs both, hence the order. A failure propagates
     * at once and later scripts are not run; how much of the earlier work persists depends on the
     * connection's auto-commit setting, which is not changed here.
     */
    public void createDatabaseSchema(Connection connection) throws Exception {
        log.info("Installing DataBase schema for entities...");

        log.info("Installing SQL DataBase schema part: " + schemaSql);
        Path schemaFile = Paths.get(dataDir, SQL_DIR, schemaSql);
        String schemaScript = loadScript(schemaFile);
        launchScript(connection, schemaScript);

        log.info("Installing SQL DataBase schema indexes part: " + schemaIdxSql);
        Path schemaIdxFile = Paths.get(dataDir, SQL_DIR, schemaIdxSql);
        String schemaIdxScript = loadScript(schemaIdxFile);
        launchScript(connection, schemaIdxScript);

        log.info("Installing initial data by script: " + initialDataSql);
        Path initialDataFile = Paths.get(dataDir, SQL_DIR, initialDataSql);
        String initialDataScript = loadScript(initialDataFile);
        launchScript(connection, initialDataScript);
    }

    /**
     * Runs a single step for the given source version and does not chain into later ones, so
     * crossing several versions needs one call per version, each from the version reached.
     */
    public void upgradeDatabase(Connection connection, String fromVersion) {
        log.info("DB update started ...");
        try {
            switch (fromVersion) {
                case "1.7.0":
                    upgradeDatabase_1_7_0(connection);
                    break;
                case "1.8.0":
                    upgradeDatabase_1_8_0(connection);
                    break;
                case "1.9.0":
                    upgradeDatabase_1_9_0(connection);
                    break;
                case "1.9.1":
                    upgradeDatabase_1_9_1(connection);
                    break;
                case "1.9.2":
                    upgradeDatabase_1_9_2(connection);
                    break;
                case "1.10.0":
                    upgradeDatabase_1_10_0(connection);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported version for DB upgrade: " + fromVersion);
            }
        } catch (Exception  e) {
            log.error("Error during upgrading the database!", e);
            throw new IllegalStateException("Error during upgrading the database!", e);
        }
        log.info("DB update finished!");
    }

    /**
     * Returns empty when no row exists, when the query fails for any reason such as the table not
     * existing yet, or when the row's value is null. A repeated key throws IllegalStateException
     * inside the try, which the catch below also turns into empty.
     */
    public Optional<String> readDatabaseVersion(Connection connection) {
        try {
            String sql = "SELECT property_value FROM trendz_system_property WHERE property_key = 'database_version';";
            ResultSet resultset = connection.createStatement().executeQuery(sql);
            boolean versionRowFound = false;
            String value = null;
            while (resultset.next()) {
                if (versionRowFound) {
                    throw new IllegalStateException("DS is inconsistent, 'database_version' key repeats.");
                }
                versionRowFound = true;
                value = resultset.getString("property_value");
            }
            return Optional.ofNullable(value);
        } catch (Exception e) {
            log.warn("The database version is not defined in the current DB.");
            return Optional.empty();
        }
    }

    /**
     * Chooses UPDATE when a version was read and INSERT otherwise. Because a read failure also
     * gives empty, INSERT is attempted then; any error is wrapped in IllegalStateException.
     */
    public void writeDatabaseVersion(Connection connection, String version) {
        Optional<String> databaseVersion = readDatabaseVersion(connection);
        try {
            String sql;
            if (databaseVersion.isPresent()) {
                sql = "UPDATE trendz_system_property SET property_value = ? WHERE property_key = 'database_version';";
            } else {
                sql = "INSERT INTO trendz_system_property (property_key, property_value) VALUES ('database_version', ?);";
            }
            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setString(1, version);
            statement.execute();
        } catch (Exception e) {
            throw new IllegalStateException("Cant update database version.", e);
        }
    }

    /**
     * Each version step loads and runs that version's update script. Steps from 1.8.0 onward also
     * empty the telemetry caches afterwards, which the 1.7.0 step does not.
     */
    private void upgradeDatabase_1_7_0(Connection connection) throws SQLException, IOException {
        String fromVersion = "1.7.0";
        log.info("DB schema update started!");
        Path schemaUpdateFile = Paths.get(dataDir, UPGRADE_DIR, fromVersion, schemaUpdateSql);
        String schemaUpdateScript = loadScript(schemaUpdateFile);
        launchScript(connection, schemaUpdateScript);
        log.info("DB schema update finished!");
    }

    private void upgradeDatabase_1_8_0(Connection connection) throws SQLException, IOException {
        String fromVersion = "1.8.0";
        log.info("DB schema update started!");
        Path schemaUpdateFile = Paths.get(dataDir, UPGRADE_DIR, fromVersion, schemaUpdateSql);
        String schemaUpdateScript = loadScript(schemaUpdateFile);
        launchScript(connection, schemaUpdateScript);
        log.info("DB schema update finished!");
        launchClearCacheScript(connection);
    }

    /**
     * The delta rewrite runs after the schema script and before the cache is emptied.
     */
    private void upgradeDatabase_1_9_0(Connection connection) throws SQLException, IOException {
        String fromVersion = "1.9.0";
        log.info("DB schema update started!");
        Path schemaUpdateFile = Paths.get(dataDir, UPGRADE_DIR, fromVersion, schemaUpdateSql);
        String schemaUpdateScript = loadScript(schemaUpdateFile);
        launchScript(connection, schemaUpdateScript);
        log.info("DB schema update finished!");
        fixDeltaAggregation(connection);
        launchClearCacheScript(connection);
    }

    /**
     * Dataset configs receive their business entity id after the schema script and before the
     * cache is emptied.
     */
    private void upgradeDatabase_1_9_1(Connection connection) throws SQLException, IOException {
        String fromVersion = "1.9.1";
        log.info("DB schema update started!");
        Path schemaUpdateFile = Paths.get(dataDir, UPGRADE_DIR, fromVersion, schemaUpdateSql);
        String schemaUpdateScript = loadScript(schemaUpdateFile);
        launchScript(connection, schemaUpdateScript);
        log.info("DB schema update finished!");
        setBeIdToDatasetConfig(connection);
        launchClearCacheScript(connection);
    }

    private void upgradeDatabase_1_9_2(Connection connection) throws SQLException, IOException {
        String fromVersion = "1.9.2";
        log.info("DB schema update started!");
        Path schemaUpdateFile = Paths.get(dataDir, UPGRADE_DIR, fromVersion, schemaUpdateSql);
        String schemaUpdateScript = loadScript(schemaUpdateFile);
        launchScript(connection, schemaUpdateScript);
        log.info("DB schema update finished!");
        launchClearCacheScript(connection);
    }

    private void upgradeDatabase_1_10_0(Connection connection) throws SQLException, IOException {
        String fromVersion = "1.10.0";
        log.info("DB schema update started!");
        Path schemaUpdateFile = Paths.get(dataDir, UPGRADE_DIR, fromVersion, schemaUpdateSql);
        String schemaUpdateScript = loadScript(schemaUpdateFile);
        launchScript(connection, schemaUpdateScript);
        log.info("DB schema update finished!");
        launchClearCacheScript(connection);
    }

    /**
     * Empties cached_telemetry_point first, then cached_telemetry, each as its own statement.
     */
    private void launchClearCacheScript(Connection connection) throws SQLException {
        log.info("Deleting DB telemetry caches...");
        launchScript(connection, "DELETE FROM cached_telemetry_point;");
        launchScript(connection, "DELETE FROM cached_telemetry;");
        log.info("Deleting DB telemetry caches is finished!");
    }

    /**
     * Rewrites calls to delta with a dotted argument into sum in every calculated view field and
     * sets use_delta on each changed field. Example: "delta(Energy.total) * 2" becomes
     * "sum(Energy.total) * 2". The argument must be exactly two parts of word characters, spaces
     * or hyphens around a single dot, so "delta(x)" and "delta(a.b.c)" are left alone.
     */
    private void fixDeltaAggregation(Connection connection) throws SQLException {
        log.info("Fixing delta aggregation...");
        Pattern deltaPattern = Pattern.compile("delta\\([\\w\\s\\-]+\\.[\\w\\s\\-]+\\)");
        String usedAggregation = "sum";
        List<Pair<UUID, String>> pairs = loadAllViewFieldIdsWithCode(connection);
        int allFieldsCount = pairs.size();
        int fixedFieldsCount = 0;
        for (Pair<UUID, String> pair : pairs) {
            String code = pair.getRight();
            List<String> deltaSamples = new ArrayList<>();
            Matcher matcherLine = deltaPattern.matcher(code);
            // Collects every match, repeats included; String.replace swaps all occurrences of a
            // sample at once, so a repeated sample's later pass changes nothing.
            while (matcherLine.find()) {
                String sample = matcherLine.group();
                deltaSamples.add(sample);
            }
            if (!deltaSamples.isEmpty()) {
                // Counts fields, not individual calls.
                fixedFieldsCount++;
                for (String deltaSample : deltaSamples) {
                    // Only the leading function name is replaced. Names inside the call that
                    // contain "delta" stay as they are.
                    String newSample = usedAggregation + deltaSample.substring("delta".length());
                    code = code.replace(deltaSample, newSample);
                }
                // One UPDATE per changed field; unchanged fields are not written.
                updateViewFieldCodeById(connection, Pair.of(pair.getLeft(), code));
            }
        }
        log.info("Fixing delta aggregation finished! Fixes {} fields of general count {}", fixedFieldsCount, allFieldsCount);
    }

    /**
     * calc_function must be non-null for every calculated field, because the delta rewrite runs a
     * regex matcher on it. An id that is not a UUID string throws IllegalArgumentException.
     */
    private List<Pair<UUID, String>> loadAllViewFieldIdsWithCode(Connection connection) throws SQLException {
        List<Pair<UUID, String>> result = new ArrayList<>();
        String sql = "SELECT vf.id, vf.calc_function " +
                "FROM view_field vf " +
                "WHERE vf.calculated_field = true";
        ResultSet resultset = connection.createStatement().executeQuery(sql);
        while (resultset.next()) {
            UUID id = UUID.fromString(resultset.getString("id"));
            String code = resultset.getString("calc_function");
            result.add(Pair.of(id, code));
        }
        return result;
    }

    /**
     * The new code is bound as parameter 1, and the id is embedded as a quoted UUID literal.
     */
    private void updateViewFieldCodeById(Connection connection, Pair<UUID, String> pair) throws SQLException {
        UUID id = pair.getLeft();
        String code = pair.getRight();
        String sql = "UPDATE view_field vf SET vf.calc_function = ?"
                + ", vf.use_delta = true "
                + "WHERE vf.id = '" + id
                + "';";
        PreparedStatement statement = connection.prepareStatement(sql);
        statement.setString(1, code);
        statement.execute();
    }

    /**
     * Works only on dataset configs referenced by a cluster model in READY status.
     */
    private void setBeIdToDatasetConfig(Connection connection) throws SQLException {
        log.info("Setting BE ID to dataset configs...");
        Set<UUID> uuids = readAllDatasetConfigId(connection);
        for (UUID id : uuids) {
            setDatasetBeId(connection, id);
        }
        log.info("Setting BE ID finished! Count {}", uuids.size());
    }

    /**
     * The set holds each dataset config id once.
     */
    private Set<UUID> readAllDatasetConfigId(Connection connection) throws SQLException {
        Set<UUID> result = new HashSet<>();
        String sql = "SELECT dc.id FROM dataset_config dc "
                + "WHERE dc.id IN (SELECT cm.dataset_config_id FROM cluster_model cm WHERE cm.status = 'READY')";
        ResultSet resultset = connection.createStatement().executeQuery(sql);
        while (resultset.next()) {
            UUID id = UUID.fromString(resultset.getString("id"));
            result.add(id);
        }
        return result;
    }

    /**
     * Takes the business entity id from the first matching view_field row; with no ORDER BY, the
     * row chosen among several depends on the database. A dataset with no view fields throws
     * RuntimeException, which aborts the upgrade step, and a null business_entity_id fails in
     * UUID.fromString.
     */
    private void setDatasetBeId(Connection connection, UUID datasetId) throws SQLException {
        String sqlFind =  "SELECT business_entity_id FROM view_field WHERE dataset_config_id = '" + datasetId + "'";
        ResultSet resultset = connection.createStatement().executeQuery(sqlFind);
        if (!resultset.next()) {
            throw new RuntimeException("No field was found for dataset, id = " + datasetId);
        }
        UUID beId = UUID.fromString(resultset.getString("business_entity_id"));
        String sqlWrite =  "UPDATE dataset_config SET business_entity_id = '" + beId + "' WHERE id = '" + datasetId + "'";
        connection.createStatement().execute(sqlWrite);
    }

    /**
     * Files.readString decodes as UTF-8; a missing file throws an IOException that aborts the
     * install or upgrade step.
     */
    private String loadScript(Path pathToFile) throws IOException {
        return Files.readString(pathToFile);
    }

    /**
     * The whole script goes to one Statement.execute call, so a script with several statements
     * relies on the JDBC driver accepting them in one string.
     */
    private void launchScript(Connection connection, String script) throws SQLException {
        connection.createStatement().execute(script);
    }
}
