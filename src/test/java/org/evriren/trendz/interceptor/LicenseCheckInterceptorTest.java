package org.evriren.trendz.interceptor;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.UUID;

import org.evriren.trendz.ApiTestBase;
import org.evriren.trendz.TrendzApplication;
import org.evriren.trendz.subscription.SubscriptionService;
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
 * With the real LicenceService (its licence client stand-in refuses every key), a gated route
 * answers 402 while the routes the interceptor leaves out still answer.
 */
@SpringBootTest(classes = TrendzApplication.class, args = "--spring.config.name=trendz",
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LicenseCheckInterceptorTest {

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        ApiTestBase.platformUrl(registry);
    }

    @MockBean
    private SubscriptionService subscriptionService;

    @Autowired
    private TestRestTemplate rest;

    @Test
    void gatedRouteNeedsValidLicence() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("jwt", ApiTestBase.login("tenant@trendz.local", "tenant"));
        ResponseEntity<String> gated = rest.exchange("/apiTrendz/task/" + UUID.randomUUID(), HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertThat(gated.getStatusCodeValue()).isEqualTo(402);
        assertThat(gated.getBody()).contains("The subscription is not valid!");
        ResponseEntity<String> open = rest.exchange("/apiTrendz/view/config/all", HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertThat(open.getStatusCodeValue()).isEqualTo(200);
    }
}
