/*
 * Starts the context from ApiTestBase and expects an anonymous init status request to get any
 * answer below 500.
 */
package org.evriren.trendz;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class TrendzApplicationTest extends ApiTestBase {

    @Test
    void startsAndAnswersHttp() {
        assertThat(call(HttpMethod.GET, "/apiTrendz/init/status", null, null, String.class).getStatusCodeValue()).isLessThan(500);
    }
}
