/*
 * Lombok data object holding a validity flag, a subscription type, and start and end timestamps,
 * with a builder and both constructors.
 */
package org.evriren.trendz.subscription;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TrendzLicenceInfo {

    private boolean isValid;
    private String subscriptionType;
    private long subscriptionStartTimestamp;
    private long subscriptionEndTimestamp;


}
