/*
 * Boots the whole application on a random port for controller tests, after wiping and reinstalling
 * the public schema of a local PostgreSQL database and starting a PlatformStub. The static block
 * does this once per JVM, before Spring reads the dynamic properties that point the application at
 * the stub and the database. Before each test the mocked subscription and licence beans are told
 * to accept everything. Tests log in at the stub to get tokens and send requests through call,
 * which puts the token in a jwt header.
 */
package org.evriren.trendz;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import org.evriren.stub.platform.PlatformStub;
import org.evriren.trendz.subscription.LicenceService;
import org.evriren.trendz.subscription.SubscriptionService;
import org.evriren.trendz.subscription.SubscriptionState;
import org.junit.jupiter.api.BeforeEach;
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
import org.springframework.web.client.RestTemplate;

/**
 * Starts the real program behind the licence check: the test context replaces the
 * SubscriptionService and LicenceService beans, the platform is the stand-in from stubs/, and the
 * schema is installed by the program's own install job into the test database. The scheduler is
 * off, so the cached contexts do not run the same tasks on the shared database.
 */
@SpringBootTest(classes = TrendzApplication.class, args = "--spring.config.name=trendz",
        properties = "scheduled-service.enable=false", webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApiTestBase {

    /**
     * The database name defaults to trendz_test when the test.db system property is unset;
     * subclasses open their own JDBC connections with the same URL and postgres/postgres login.
     */
    protected static final String DB_URL = "jdbc:postgresql://localhost:5432/" + System.getProperty("test.db", "trendz_test");
    protected static final PlatformStub platform;

    static {
        try {
            try (Connection connection = DriverManager.getConnection(DB_URL, "postgres", "postgres");
                 Statement statement = connection.createStatement()) {
                // The drop must come before the install job, so the install always starts from an
                // empty schema rather than from tables left by an earlier run.
                statement.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
            }
            TrendzInstall.main(new String[]{"--spring.datasource.url=" + DB_URL});
            platform = PlatformStub.start(0);
        } catch (Exception e) {
            // A failure here aborts class initialisation, so every subclass fails instead of
            // running against a half-built database.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    public static void platformUrl(DynamicPropertyRegistry registry) {
        registry.add("tb.api.url", platform::getUrl);
        registry.add("spring.datasource.url", () -> DB_URL);
    }

    @MockBean
    protected SubscriptionService subscriptionService;

    @MockBean
    protected LicenceService licenceService;

    @Autowired
    protected TestRestTemplate rest;

    @BeforeEach
    void licenceValid() {
        SubscriptionState state = new SubscriptionState();
        state.setValid(true);
        // any() matches every argument, so each tenant or customer counts as subscribed, whatever
        // its id.
        when(subscriptionService.getSubscriptionState(any())).thenReturn(state);
        when(licenceService.validateLicenceKey(any())).thenReturn(true);
    }

    /** Logs in at the platform stand-in and returns the platform's JWT. */
    public static String login(String username, String password) {
        JsonNode answer = new RestTemplate().postForObject(platform.getUrl() + "/api/auth/login",
                Map.of("username", username, "password", password), JsonNode.class);
        return answer.get("token").asText();
    }

    protected static String tenantToken() {
        return login("tenant@trendz.local", "tenant");
    }

    protected static String customerToken() {
        return login("customer@trendz.local", "customer");
    }

    protected <T> ResponseEntity<T> call(HttpMethod method, String path, String token, Object body, Class<T> type) {
        HttpHeaders headers = new HttpHeaders();
        // A null token sends the request with no jwt header at all, which is how tests reach
        // endpoints anonymously.
        if (token != null) {
            headers.set("jwt", token);
        }
        return rest.exchange(path, method, new HttpEntity<>(body, headers), type);
    }
}
