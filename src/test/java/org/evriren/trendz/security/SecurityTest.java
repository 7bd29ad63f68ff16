/*
 * Tests the API's security end to end, from token checks to role limits. Requests go through the
 * inherited call helper with a JWT, through the test REST client with a jwt query parameter, or
 * with basic credentials. The status codes and saved bodies show whether each token was refused,
 * accepted, or mapped to its own tenant and customer. The tenant token is read with the platform's
 * default signing key, and its claims are re-signed with another key to test a bad signature.
 */
package org.evriren.trendz.security;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import org.evriren.stub.platform.PlatformStub;
import org.evriren.trendz.ApiTestBase;
import org.evriren.trendz.domain.definition.view.config.ViewCollection;
import org.evriren.trendz.tools.json.JsonUtils;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class SecurityTest extends ApiTestBase {

    @Test
    void requestWithoutTokenIsUnauthorized() {
        // With no token the answer is 401, while a token that is not a JWT gets 403, so the two
        // refusals must be checked separately.
        assertThat(call(HttpMethod.GET, "/apiTrendz/view/config/all", null, null, String.class).getStatusCodeValue()).isEqualTo(401);
        assertThat(call(HttpMethod.GET, "/apiTrendz/view/config/all", "not-a-jwt", null, String.class).getStatusCodeValue()).isEqualTo(403);
        // the tenant's own claims, signed with a key other than the platform's
        Claims claims = Jwts.parser().setSigningKey(PlatformStub.DEFAULT_SIGNING_KEY).parseClaimsJws(tenantToken()).getBody();
        // The String form of signWith treats the key as Base64 text, so the readable phrase is
        // encoded first.
        String otherKey = Base64.getEncoder().encodeToString("a key that the platform does not sign with".getBytes());
        String token = Jwts.builder().setClaims(claims).signWith(SignatureAlgorithm.HS512, otherKey).compact();
        assertThat(call(HttpMethod.GET, "/apiTrendz/view/config/all", token, null, String.class).getStatusCodeValue()).isEqualTo(403);
    }

    @Test
    void platformTokenReachesControllerAsItsUser() throws Exception {
        for (String token : new String[]{tenantToken(), customerToken()}) {
            // Reads the payload, the second dot-separated part in URL-safe Base64, without
            // checking the signature, to learn which tenant and customer ids the server should
            // have taken from the token.
            JsonNode claims = JsonUtils.getObjectMapper().readTree(Base64.getUrlDecoder().decode(token.split("\\.")[1]));
            JsonNode saved = call(HttpMethod.POST, "/apiTrendz/view/collection", token,
                    Map.of("name", "security-" + UUID.randomUUID(), "parentId", ViewCollection.ROOT_ID), JsonNode.class).getBody();
            assertThat(saved.get("tenantId").asText()).isEqualTo(claims.get("tenantId").asText());
            assertThat(saved.get("customerId").asText()).isEqualTo(claims.get("customerId").asText());
            // the query parameter form reaches the same user's collections
            JsonNode all = rest.getForObject("/apiTrendz/view/collection/all?jwt=" + token, JsonNode.class);
            // The collection saved with the header token must be listed when the same token comes
            // as the jwt query parameter, so both forms resolve to the same user.
            assertThat(all.findValuesAsText("id")).contains(saved.get("id").asText());
        }
    }

    @Test
    void userNameAndPasswordSignInThroughThePlatform() {
        // The platform checks the basic credentials, so a wrong password for the same account gets
        // 401.
        assertThat(rest.withBasicAuth("tenant@trendz.local", "tenant").getForEntity("/apiTrendz/view/collection/all", String.class)
                .getStatusCodeValue()).isEqualTo(200);
        assertThat(rest.withBasicAuth("tenant@trendz.local", "wrong").getForEntity("/apiTrendz/view/collection/all", String.class)
                .getStatusCodeValue()).isEqualTo(401);
    }

    @Test
    void customerUserIsRefusedTenantAdminRoute() {
        // A random id is enough because the test expects 403 rather than a not-found answer: the
        // customer token's role is refused.
        assertThat(call(HttpMethod.DELETE, "/apiTrendz/businessEntity/delete/" + UUID.randomUUID(), customerToken(), null, String.class)
                .getStatusCodeValue()).isEqualTo(403);
    }
}
