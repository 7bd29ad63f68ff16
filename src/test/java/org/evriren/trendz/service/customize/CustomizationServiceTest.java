/*
 * Checks the palette endpoint end to end. The tenant first reads the default palette, then posts a
 * custom one. A customer then reads it back, and the stored row in customization_data is read
 * straight over JDBC. Last, the tenant switches the selection to the platform palette, and a
 * follow-up read confirms it.
 */
package org.evriren.trendz.service.customize;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import org.evriren.trendz.ApiTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class CustomizationServiceTest extends ApiTestBase {

    static final UUID TENANT = UUID.fromString("10000000-0000-4000-8000-000000000001");

    /**
     * Reads the customization JSON stored for TENANT directly from the database, bypassing the
     * API. Returns null when the tenant has no row, and reads only the first row if there are
     * several.
     */
    static String storedJson() throws Exception {
        try (Connection c = DriverManager.getConnection(DB_URL, "postgres", "postgres");
             PreparedStatement s = c.prepareStatement("SELECT json_data FROM customization_data WHERE tenant_id = ?")) {
            s.setObject(1, TENANT);
            ResultSet rs = s.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void paletteComesFromPlatformAndStoredCustomisation() throws Exception {
        String token = tenantToken();
        JsonNode before = call(HttpMethod.GET, "/apiTrendz/system/palette", token, null, JsonNode.class).getBody();
        // Before any change, the platform side of the answer reports its default primary palette.
        assertThat(before.get("tbSettings").get("primaryPalette").get("type").asText()).isEqualTo("indigo");

        Map<String, Object> teal = Map.of("primaryPalette", Map.of("type", "teal"), "accentPalette", Map.of("type", "amber"));
        ResponseEntity<String> set = call(HttpMethod.POST, "/apiTrendz/system/palette/CUSTOM", token, teal, String.class);
        assertThat(set.getBody()).isEqualTo("Palette settings were installed.");

        // Read with a customer token rather than the tenant's, so the check covers a second user
        // reading the setting the tenant saved.
        JsonNode after = call(HttpMethod.GET, "/apiTrendz/system/palette", customerToken(), null, JsonNode.class).getBody();
        assertThat(after.get("selection").asText()).isEqualTo("CUSTOM");
        assertThat(after.get("trendzSettings").get("primaryPalette").get("type").asText()).isEqualTo("teal");
        // The platform settings keep their own accent palette: the custom amber shows up only
        // under trendzSettings, never under tbSettings.
        assertThat(after.get("tbSettings").get("accentPalette").get("type").asText()).isEqualTo("deep-orange");
        // The stored JSON holds the chosen selection, the custom palette and the user who made the
        // change.
        assertThat(storedJson()).contains("\"CUSTOM\"").contains("teal").contains("tenant@trendz.local");

        // the platform palette may be chosen, since the stand-in has white-label parameters
        assertThat(call(HttpMethod.POST, "/apiTrendz/system/palette/TB_SELECTION", token, teal, String.class).getStatusCodeValue()).isEqualTo(200);
        // A fresh read confirms that the switch was stored, not just accepted with status 200.
        assertThat(call(HttpMethod.GET, "/apiTrendz/system/palette", token, null, JsonNode.class).getBody().get("selection").asText()).isEqualTo("TB_SELECTION");
    }
}
