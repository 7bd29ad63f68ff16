/*
 * Tests the system endpoints against the shared test database, writing and reading tables directly
 * over JDBC. cache inserts one cached_telemetry row with a single point so telemetry cache removal
 * can be checked tenant by tenant. Another test edits stored customisation behind the
 * application's back to show that the local cache hides the edit until it is cleared. The
 * deprecated configuration endpoints are expected to answer 500.
 */
package org.evriren.trendz.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import org.evriren.trendz.ApiTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class SystemControllerTest extends ApiTestBase {

    /**
     * The removal test relies on the customer login belonging to this tenant: caches inserted
     * under this id are the ones the customer's call removes.
     */
    static final UUID TENANT = UUID.fromString("10000000-0000-4000-8000-000000000001");

    static Connection db() throws Exception {
        return DriverManager.getConnection(DB_URL, "postgres", "postgres");
    }

    static void cache(Connection c, UUID id, UUID tenantId) throws Exception {
        // Each call writes the same fixed timestamps and value; only the ids differ. The point row
        // is inserted after its parent and refers to it by id.
        try (PreparedStatement s = c.prepareStatement("INSERT INTO cached_telemetry (id, item_id, tenant_id, start_ts, end_ts) VALUES (?, ?, ?, 0, 1)");
             PreparedStatement p = c.prepareStatement("INSERT INTO cached_telemetry_point (ts, cached_telemetry_id, numeric_value) VALUES (1, ?, 2.5)")) {
            s.setObject(1, id);
            s.setObject(2, UUID.randomUUID());
            s.setObject(3, tenantId);
            s.executeUpdate();
            p.setObject(1, id);
            p.executeUpdate();
        }
    }

    static int count(Connection c, String sql, UUID id) throws Exception {
        try (PreparedStatement s = c.prepareStatement(sql)) {
            s.setObject(1, id);
            ResultSet rs = s.executeQuery();
            // The queries passed in are count(*), which always yields one row, so the result of
            // next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void telemetryCacheRemovalTakesOnlyTheTenantsCaches() throws Exception {
        UUID mine = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        try (Connection c = db()) {
            cache(c, mine, TENANT);
            cache(c, other, UUID.randomUUID());
            assertThat(call(HttpMethod.POST, "/apiTrendz/system/caches/telemetry/remove", customerToken(), null, Boolean.class).getBody()).isTrue();
            assertThat(count(c, "SELECT count(*) FROM cached_telemetry WHERE id = ?", mine)).isZero();
            assertThat(count(c, "SELECT count(*) FROM cached_telemetry_point WHERE cached_telemetry_id = ?", mine)).isZero();
            // The cache under a random tenant id, and its point, must survive the customer's
            // removal call.
            assertThat(count(c, "SELECT count(*) FROM cached_telemetry WHERE id = ?", other)).isOne();
            assertThat(count(c, "SELECT count(*) FROM cached_telemetry_point WHERE cached_telemetry_id = ?", other)).isOne();
        }
    }

    @Test
    void localCacheRemovalMakesStoredCustomisationReadAgain() throws Exception {
        String token = tenantToken();
        // Saving DEFAULT first makes sure a customization_data row exists; the GET further down,
        // which still answers DEFAULT, shows it is held in the local cache.
        call(HttpMethod.POST, "/apiTrendz/system/palette/DEFAULT", token, Map.of(), String.class);
        try (Connection c = db(); Statement s = c.createStatement()) {
            // Rewrites the stored JSON outside the application, so only a fresh read from the
            // database can show CUSTOM.
            s.executeUpdate("UPDATE customization_data SET json_data = replace(json_data, '\"DEFAULT\"', '\"CUSTOM\"')");
        }
        assertThat(call(HttpMethod.GET, "/apiTrendz/system/palette", token, null, JsonNode.class).getBody().get("selection").asText()).isEqualTo("DEFAULT");
        assertThat(call(HttpMethod.POST, "/apiTrendz/system/caches/local/remove", token, null, Boolean.class).getBody()).isTrue();
        assertThat(call(HttpMethod.GET, "/apiTrendz/system/palette", token, null, JsonNode.class).getBody().get("selection").asText()).isEqualTo("CUSTOM");
    }

    @Test
    void configurationsAnswerDeprecated() {
        String token = tenantToken();
        assertThat(call(HttpMethod.GET, "/apiTrendz/system/configurations", token, null, String.class).getStatusCodeValue()).isEqualTo(500);
        assertThat(call(HttpMethod.POST, "/apiTrendz/system/configurations", token, Map.of("adminLogin", "x"), String.class).getStatusCodeValue()).isEqualTo(500);
    }
}
