// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.Setter;
import org.evriren.server.common.data.id.IdBased;
import org.evriren.server.common.data.id.TenantId;

/**
 * A platform tenant as the REST API returns it: its name is its title.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tenant extends IdBased<TenantId> {

    private String title;

    @JsonIgnore
    public String getName() {
        return title;
    }
}
