package org.evriren.trendz.security.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The platform's token pair, as its login and refresh calls answer it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuthToken {

    private String token;
    /**
     * Null when only the access token is known, as the token filter builds it.
     */
    private String refreshToken;

}
