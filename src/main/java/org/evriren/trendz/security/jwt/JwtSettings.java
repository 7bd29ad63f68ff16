/*
 * Binds the security.jwt configuration properties into a Spring bean: the token issuer, the
 * signing key and the token lifetime in seconds.
 */
package org.evriren.trendz.security.jwt;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "security.jwt")
@Data
public class JwtSettings {

    private String tokenIssuer;

    private String tokenSigningKey;

    /**
     * The token lifetime in seconds
     */
    private Integer tokenExpirationTime;

}
