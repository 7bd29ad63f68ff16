/*
 * Lombok data holder for the admin login and password, built with the builder or either
 * constructor.
 */
package org.evriren.trendz.domain.definition;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TrendzSystemConfigs {
    private String adminLogin;
    private String adminPassword;
}
