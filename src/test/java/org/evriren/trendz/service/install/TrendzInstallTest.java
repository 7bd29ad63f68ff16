/*
 * Runs the install entry point against a freshly emptied schema, as the Javadoc says. It then
 * checks the stored database version and the number of tables created. Upgrade is run twice:
 * without a starting version it succeeds, and with an explicit older version it fails.
 */
package org.evriren.trendz.service.install;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.evriren.trendz.TrendzInstall;
import org.junit.jupiter.api.Test;

/**
 * Runs the install job as its main does, on an empty schema of its own, and reads what it wrote.
 */
class TrendzInstallTest {

    /**
     * The database name can be overridden with the test.db system property and defaults to
     * trendz_test.
     */
    private static final String DB = "jdbc:postgresql://localhost:5432/" + System.getProperty("test.db", "trendz_test");
    /**
     * currentSchema makes both the install job and the checks below work inside install_test
     * rather than the default schema.
     */
    private static final String SCHEMA_URL = DB + "?currentSchema=install_test";

    @Test
    void installCreatesSchemaAndStoresVersionAndUpgradeKnowsOnlyItsStartingVersion() throws Exception {
        try (Connection connection = DriverManager.getConnection(DB, "postgres", "postgres");
             Statement statement = connection.createStatement()) {
            // Both statements run in one execute call, so every run starts from an empty
            // install_test schema.
            statement.execute("DROP SCHEMA IF EXISTS install_test CASCADE; CREATE SCHEMA install_test");
        }
        // Only the datasource URL is overridden; every other setting comes from the job's normal
        // configuration.
        TrendzInstall.main(new String[]{"--spring.datasource.url=" + SCHEMA_URL});
        try (Connection connection = DriverManager.getConnection(SCHEMA_URL, "postgres", "postgres");
             Statement statement = connection.createStatement()) {
            ResultSet version = statement.executeQuery("SELECT property_value FROM trendz_system_property WHERE property_key = 'database_version'");
            assertThat(version.next()).isTrue();
            assertThat(version.getString(1)).isEqualTo("1.10.1");
            ResultSet tables = statement.executeQuery("SELECT count(*) FROM information_schema.tables WHERE table_schema = 'install_test'");
            tables.next();
            // More than 20 tables shows the full schema was created, not just the property table.
            assertThat(tables.getInt(1)).isGreaterThan(20);
        }

        // Upgrade with no from_version is expected to complete without throwing.
        TrendzInstall.main(new String[]{"--spring.datasource.url=" + SCHEMA_URL, "--install.upgrade=true"});
        // The job wraps the failure, so the test checks the root cause's message.
        assertThatThrownBy(() -> TrendzInstall.main(new String[]{"--spring.datasource.url=" + SCHEMA_URL,
                "--install.upgrade=true", "--install.upgrade.from_version=1.9.0"}))
                .hasRootCauseMessage("Unable to upgrade Trendz, unsupported fromVersion: 1.9.0");
    }
}
