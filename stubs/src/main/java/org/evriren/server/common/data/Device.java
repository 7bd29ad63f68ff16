// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.Setter;
import org.evriren.server.common.data.id.CustomerId;
import org.evriren.server.common.data.id.DeviceId;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.server.common.data.id.IdBased;
import org.evriren.server.common.data.id.TenantId;

/**
 * A platform device as the REST API returns it; other properties of the answer are ignored.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device extends IdBased<DeviceId> {

    private TenantId tenantId;
    private CustomerId customerId;
    private String name;
    private String type;
    private String label;

    /**
     * The customer it is assigned to, else its tenant.
     */
    @JsonIgnore
    public EntityId getOwnerId() {
        return customerId != null && !EntityId.NULL_UUID.equals(customerId.getId()) ? customerId : tenantId;
    }
}
