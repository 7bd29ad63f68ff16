// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data.group;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * An entity group from /api/entityGroups/{type}; the callers only check that a list of them
 * comes back, so none of its properties is read.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class EntityGroupInfo {
}
