// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data.device;

import java.util.List;

import lombok.Data;
import org.evriren.server.common.data.relation.RelationsSearchParameters;

/**
 * Body of POST /api/devices: devices of the given types related to the root by relationType.
 */
@Data
public class DeviceSearchQuery {
    private RelationsSearchParameters parameters;
    private String relationType;
    private List<String> deviceTypes;
}
