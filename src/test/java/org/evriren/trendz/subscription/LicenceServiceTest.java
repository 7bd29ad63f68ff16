/*
 * Runs the whole application on a random port with SubscriptionService mocked, and drives the
 * licence routes over HTTP with login tokens from ApiTestBase. One test posts a key and expects a
 * 400 with nothing stored, plus a separate 400 message when the licence_key property is absent.
 * The other stores a key through LicenceService, reads the licence_data row over plain JDBC to see
 * that the key is not kept in clear, then checks that reads return the key while the licence stays
 * invalid and a task route answers 402. That test deletes the tenant's row in finally, so later
 * runs start empty.
 */
package org.evriren.trendz.subscription;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import org.evriren.trendz.ApiTestBase;
import org.evriren.trendz.TrendzApplication;
import org.evriren.trendz.dao.system.TrendzLicenceKeyDao;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The real LicenceService, whose licence client stand-in refuses every key; the licence routes are
 * left out of the licence check, so they answer.
 */
@SpringBootTest(classes = TrendzApplication.class, args = "--spring.config.name=trendz",
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LicenceServiceTest {

    /**
     * The JDBC lookup and the cleanup use this id, and the logged-in users read its key back, so
     * their tenant must be this one.
     */
    static final UUID TENANT = UUID.fromString("10000000-0000-4000-8000-000000000001");

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // Registered before the context starts, so the application is built with the platform URL
        // already set.
        ApiTestBase.platformUrl(registry);
    }

    /**
     * Replaces the SubscriptionService bean in the test context with a Mockito mock.
     */
    @MockBean
    private SubscriptionService subscriptionService;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private LicenceService licenceService;

    @Autowired
    private TrendzLicenceKeyDao trendzLicenceKeyDao;

    private <T> ResponseEntity<T> call(HttpMethod method, String path, String user, Object body, Class<T> type) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("jwt", ApiTestBase.login(user + "@trendz.local", user));
        return rest.exchange(path, method, new HttpEntity<>(body, headers), type);
    }

    @Test
    void postedKeyIsRefusedAndNotStored() {
        ResponseEntity<String> posted = call(HttpMethod.POST, "/apiTrendz/system/licence", "tenant", Map.of("licence_key", "h12-any-key"), String.class);
        assertThat(posted.getStatusCodeValue()).isEqualTo(400);
        assertThat(posted.getBody()).isEqualTo("The licence key is not valid!");
        // After the refusal, the key read back is a JSON null and the info route reports it
        // invalid.
        assertThat(call(HttpMethod.GET, "/apiTrendz/system/licence", "tenant", null, JsonNode.class).getBody().get("licence_key").isNull()).isTrue();
        assertThat(call(HttpMethod.GET, "/apiTrendz/system/licence/info", "tenant", null, JsonNode.class).getBody().get("valid").asBoolean()).isFalse();

        // The body names the property "key" rather than "licence_key", so the missing-field
        // message is expected instead of the refusal.
        ResponseEntity<String> noKey = call(HttpMethod.POST, "/apiTrendz/system/licence", "tenant", Map.of("key", "h12-any-key"), String.class);
        assertThat(noKey.getStatusCodeValue()).isEqualTo(400);
        assertThat(noKey.getBody()).isEqualTo("The field \"licence_key\" is not present.");
    }

    @Test
    void storedKeyIsKeptEncryptedPerTenantAndStillChecked() throws Exception {
        // Storing through the service keeps the key even though the info route still reports it
        // invalid.
        licenceService.setupLicenceKey(new TrendzLicenceKey(TENANT, "h12-stored-key"));
        // Connects to the local PostgreSQL database named by the test.db system property,
        // "trendz_test" when it is unset.
        try (Connection c = DriverManager.getConnection(
                "jdbc:postgresql://localhost:5432/" + System.getProperty("test.db", "trendz_test"), "postgres", "postgres");
             PreparedStatement s = c.prepareStatement("SELECT content FROM licence_data WHERE tenant_id = ?")) {
            s.setObject(1, TENANT);
            ResultSet rs = s.executeQuery();
            assertThat(rs.next()).isTrue();
            // The stored content must be present yet must not contain the plain key text.
            assertThat(rs.getString(1)).isNotBlank().doesNotContain("h12-stored-key");

            // the customer user belongs to the same tenant, so reads the tenant's key
            assertThat(call(HttpMethod.GET, "/apiTrendz/system/licence", "customer", null, JsonNode.class).getBody().get("licence_key").asText()).isEqualTo("h12-stored-key");
            assertThat(call(HttpMethod.GET, "/apiTrendz/system/licence/info", "tenant", null, JsonNode.class).getBody().get("valid").asBoolean()).isFalse();
            // With a stored but invalid key, the tenant gets 402 on a task route, here for a
            // random task id.
            assertThat(call(HttpMethod.GET, "/apiTrendz/task/" + UUID.randomUUID(), "tenant", null, String.class).getStatusCodeValue()).isEqualTo(402);
        } finally {
            // Runs even when an assertion fails, so the stored key does not leak into other tests.
            trendzLicenceKeyDao.deleteLicenceData(TENANT);
        }
    }
}
