/*
 * Lombok data object pairing a tenant UUID with a licence key string, with a builder and
 * constructors.
 */
package org.evriren.trendz.subscription;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TrendzLicenceKey {

    private UUID tenantId;
    private String licenceKey;

}
